package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.q;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.a.d;
import com.google.firebase.a_2;
import com.google.firebase.b_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b implements a {
	
	private static volatile a b_3;
	final Map<String, Object> a = new ConcurrentHashMap();
	private final AppMeasurement c;
	
	private b(AppMeasurement appMeasurement) {
		q.a(appMeasurement);
		this.c = appMeasurement;
	}
	
	public static a a(b_2 firebaseApp, Context context, d subscriber) {
		q.a(firebaseApp);
		q.a(context);
		q.a(subscriber);
		q.a(context.getApplicationContext());
		// Double-checked locking: b_3 is volatile, so a thread that reads it as non-null also sees
		// the fully built instance. Creation runs at most once.
		if (b_3 == null) {
			synchronized (b.class) {
				if (b_3 == null) {
					Bundle bundle = new Bundle(1);
					if (firebaseApp.e()) {
						// Runnable::run delivers each event on the thread that publishes it. The
						// handler takes the same b.class lock as creation, so a call from another
						// thread waits until b_3 is assigned.
						subscriber.a(a_2.class, Runnable::run, event -> {
							boolean enabled = ((a_2) event.b).a;
							synchronized (b.class) {
								AppMeasurement appMeasurement = ((b) b_3).c;
								if (appMeasurement.c) {
									appMeasurement.b.a(enabled);
								} else {
									appMeasurement.a.d().b(enabled);
								}
								return;
							}
						});
						// The bundle carries this default only when firebaseApp.e() is true.
						// Otherwise an empty bundle is passed on.
						bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.d());
					}
					b_3 = new b(AppMeasurement.a(context, bundle));
				}
			}
		}
		return b_3;
	}
	
	@Override
	public final void a(String origin, String name, Bundle params) {
		// Any failed check drops the event without notice. All three must pass before it is
		// logged.
		if (!com.google.firebase.analytics.connector.internal.b.a(origin)) {
			return;
		}
		if (!com.google.firebase.analytics.connector.internal.b.a(name, params)) {
			return;
		}
		if (!com.google.firebase.analytics.connector.internal.b.a(origin, name, params)) {
			return;
		}
		c.logEventInternal(origin, name, params);
	}
	
	@Override
	public final void a(String origin, String name, Object value) {
		if (!com.google.firebase.analytics.connector.internal.b.a(origin)) {
			return;
		}
		if (!com.google.firebase.analytics.connector.internal.b.a(origin, name)) {
			return;
		}
		AppMeasurement appMeasurement = this.c;
		q.a(origin);
		if (appMeasurement.c) {
			appMeasurement.b.a(origin, name, value);
		} else {
			appMeasurement.a.d().a(origin, name, value);
		}
	}
}
