package com.rentalix.gops.coolsense;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Boards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends DeviceTestBase {
    private Device_Live_stat_Activity device;
    private Intent asked;

    @Test
    public void aWeeklyScheduleAddedInTheEditorComesBackInItsTabWithItsSettings() throws Exception {
        Boards.Board hall = hosts.board(user, "AABBCCDDEE01", "C1", "Hall", "R");
        device = openDevice(openList());
        ListView list = tab(2);
        assertEquals(View.VISIBLE, device.scheduleFragment.emptyStatusLayout.getVisibility());

        Schedule_Add_Activity editor = editor(list, 2, -1);
        type(editor, R.id.edt_Schedule_Name, "Night");
        click(editor, R.id.chkMonday, R.id.chkSunday, R.id.chkMotionSelect, R.id.chkTempSelect, R.id.rbTempBelow, R.id.rbRelayOff);
        time(editor, R.id.txtStartTime, 22, 30);
        time(editor, R.id.txtEndTime, 6, 5);
        value(editor, R.id.txtRetriggertime, "5");
        value(editor, R.id.txtTemperature, "30");
        save(editor, R.id.btn_AddSchedule, "Schedule added successfully");

        Boards.Schedule kept = hall.schedules.get(1).get(0);
        assertEquals("Night", kept.name);
        assertEquals(0x41, kept.days);
        assertArrayEquals(new int[]{22, 30, 6, 5}, kept.window);
        assertEquals(300, kept.timeout);
        await(() -> rowsOf(list).length == 1);
        View row = rowsOf(list)[0];
        assertEquals("Night|OFF|From - 10:30 PM|To - 6:05 AM|5 min |30°C", text(row, R.id.txtSchedule_Name_lv, R.id.txtRelayEvent,
                R.id.txtStartTime_lv, R.id.txtEndTime_lv, R.id.txtRetriggerTime, R.id.txtTemperature));
        assertEquals("1000001|1|10|01", checked(row, R.id.chkMonday_lv, R.id.chkTuesday_lv, R.id.chkWednesday_lv, R.id.chkThursday_lv,
                R.id.chkFriday_lv, R.id.chkSaturday_lv, R.id.chkSunday_lv) + "|" + checked(row, R.id.chkMotion) + "|"
                + checked((RadioGroup) row.findViewById(R.id.rg_Motion)) + "|" + checked((RadioGroup) row.findViewById(R.id.rg_Temp)));
        assertEquals(View.GONE, row.findViewById(R.id.imgScheduleExecute).getVisibility());
    }

    @Test
    public void aDateScheduleOfAnIrEventShowsItsDateAndRunsNowOnTheBoard() throws Exception {
        Boards.Board ac = hosts.board(user, "AABBCCDDEE03", "C3", "AC", "I");
        ac.learned.put(2, new byte[]{1, 2, 3});
        device = openDevice(openList());
        await(() -> Device_Live_stat_Activity.commandList.get(1).selected); // marked learned from LIRD#
        ListView list = tab(3);

        Schedule_Add_Activity editor = editor(list, 3, -1);
        type(editor, R.id.edt_Schedule_Name, "Cool down");
        click(editor, R.id.chkTimeSelect, R.id.chkTempSelect);
        value(editor, R.id.txtTemperature, "26");
        editor.findViewById(R.id.txtIREvent).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        editor.findViewById(R.id.txt_SpecialSchedule_Date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, 5, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        save(editor, R.id.btn_AddSchedule, "Schedule added successfully");

        assertArrayEquals(new int[]{5, 6, 31}, ac.schedules.get(2).get(0).date);
        await(() -> rowsOf(list).length == 1);
        View row = rowsOf(list)[0];
        assertEquals("Cool down|05-Jun-31|26°C", text(row, R.id.txtSchedule_Name_lv, R.id.txtDate, R.id.txtTemperature));
        assertEquals(View.GONE, row.findViewById(R.id.ll_days).getVisibility());
        row.findViewById(R.id.imgScheduleExecute).performClick();
        await(() -> ac.commands.contains("EXEC#\u0002\u0001") && ac.events.size() == 1);
        editor = editor(list, 3, 0);
        assertEquals("05-Jun-2031|AC Off", text(editor.getWindow().getDecorView(), R.id.txt_SpecialSchedule_Date, R.id.txtIREvent));
        assertEquals(View.GONE, editor.findViewById(R.id.ll_weekdays).getVisibility());
    }

    @Test
    public void editingChangesTheScheduleOnTheBoardAndDeletingRemovesIt() throws Exception {
        Boards.Board hall = hosts.board(user, "AABBCCDDEE01", "C1", "Hall", "R");
        device = openDevice(openList());
        ListView list = tab(2);
        Schedule_Add_Activity editor = editor(list, 2, -1);
        type(editor, R.id.edt_Schedule_Name, "Day #1");
        editor.findViewById(R.id.btn_AddSchedule).performClick();
        assertTrue(((TextView) editor.findViewById(R.id.txtError)).getText().toString().startsWith("Schedule name doesn't allow special character"));
        type(editor, R.id.edt_Schedule_Name, "Day");
        click(editor, R.id.chkTimeSelect);
        editor.findViewById(R.id.btn_AddSchedule).performClick();
        assertEquals("In time based schedule only, you must have to set time, you can not select full day",
                ((TextView) editor.findViewById(R.id.txtError)).getText().toString());
        click(editor, R.id.chkTuesday, R.id.chkTempSelect);
        value(editor, R.id.txtTemperature, "20");
        save(editor, R.id.btn_AddSchedule, "Schedule added successfully");
        await(() -> rowsOf(list).length == 1);

        editor = editor(list, 2, 0);
        assertEquals("Day|20°C|Update", text(editor.getWindow().getDecorView(), R.id.edt_Schedule_Name, R.id.txtTemperature, R.id.btn_AddSchedule));
        type(editor, R.id.edt_Schedule_Name, "Evening");
        save(editor, R.id.btn_AddSchedule, "Schedule updated successfully");
        assertEquals("Evening", hall.schedules.get(1).get(0).name);
        assertEquals(20, hall.schedules.get(1).get(0).temperature);
        await(() -> rowsOf(list).length == 1 && text(rowsOf(list)[0], R.id.txtSchedule_Name_lv).equals("Evening"));

        save(editor(list, 2, 0), R.id.btnDelete, "Schedule deleted successfully");
        assertTrue(hall.commands.contains("DLSC#\u0001\u0001") && hall.schedules.get(1).isEmpty());
        await(() -> device.scheduleFragment.emptyStatusLayout.getVisibility() == View.VISIBLE);
    }

    @Test
    public void theHistoryShowsTheBoardsEventsNewestFirstAndSharesThem() throws Exception {
        Boards.Board ac = hosts.board(user, "AABBCCDDEE03", "C3", "AC", "I");
        ac.learned.put(1, new byte[]{1, 2, 3});
        device = openDevice(openList());
        Device_History_Activity history = history();
        history.findViewById(R.id.btnGetEventHistory).performClick();
        await(() -> history.findViewById(R.id.ll_history_status).getVisibility() == View.VISIBLE);
        shadowOf(history).clickMenuItem(R.id.action_share);
        assertEquals("No History to share", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        history.finish();

        await(() -> Device_Live_stat_Activity.commandList.get(0).selected); // marked learned from LIRD#
        ListView list = tab(2);
        Schedule_Add_Activity editor = editor(list, 2, -1);
        type(editor, R.id.edt_Schedule_Name, "Cool");
        click(editor, R.id.chkTimeSelect, R.id.chkTempSelect);
        value(editor, R.id.txtTemperature, "28");
        editor.findViewById(R.id.txtIREvent).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        save(editor, R.id.btn_AddSchedule, "Schedule added successfully");
        await(() -> rowsOf(list).length == 1);
        rowsOf(list)[0].findViewById(R.id.imgScheduleExecute).performClick();
        await(() -> ac.events.size() == 1);
        ac.temperature = "31";
        rowsOf(list)[0].findViewById(R.id.imgScheduleExecute).performClick();
        await(() -> ac.events.size() == 2);

        Device_History_Activity again = history();
        again.findViewById(R.id.btnGetEventHistory).performClick();
        await(() -> again.historyList.getCount() == 2);
        assertTrue(((TextView) again.findViewById(R.id.txtHistoryTime)).getText().toString().startsWith("Last view at: "));
        View[] rows = rowsOf(again.historyList);
        assertEquals("2|Cool (Mobile) |1.25A  |  31°C  |  45%", text(rows[0], R.id.txtScheduleHistoryID, R.id.txtSchedule_Name_lv, R.id.txtSchedule_CurrentValue));
        assertEquals("1|Cool (Mobile) |1.25A  |  24°C  |  45%", text(rows[1], R.id.txtScheduleHistoryID, R.id.txtSchedule_Name_lv, R.id.txtSchedule_CurrentValue));

        shadowOf(again).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(again).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String file = new String(app.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes(), "UTF-8");
        assertTrue(file, file.startsWith("Event history from CoolSense\n\nCoolSense MAC: AABBCCDDEE03\n"));
        assertTrue(file, file.indexOf("2 || Cool (Mobile) || ") < file.indexOf("1 || Cool (Mobile) || ") && file.contains("1.25A  |  31°C  |  45% || Motion not available"));
    }

    private Device_History_Activity history() {
        shadowOf(device).clickMenuItem(R.id.action_History);
        return Robolectric.buildActivity(Device_History_Activity.class, shadowOf(device).getNextStartedActivity()).setup().get();
    }

    /** Selects the tab (2 weekly, 3 date), asks for its schedules (by the get button, by the refresh menu) and waits for the reply. */
    private ListView tab(int page) throws Exception {
        ((TabLayout) device.findViewById(R.id.tabs)).getTabAt(page).select();
        await(() -> root(page) != null);
        View root = root(page);
        View main = root.findViewById(page == 2 ? R.id.ll_main : R.id.ll_main_specialSchedual);
        if (page == 2) root.findViewById(R.id.btnGetSchedule).performClick();
        else shadowOf(device).clickMenuItem(R.id.action_refresh);
        await(() -> main.getVisibility() == View.VISIBLE);
        return root.findViewById(page == 2 ? R.id.listview_schedule : R.id.listview_specialschedule);
    }

    private View root(int page) {
        return (page == 2 ? device.scheduleFragment : device.specialScheduleFragment).getView();
    }

    /** Opens the editor from the tab's add button (row -1) or from a long press on a row. */
    private Schedule_Add_Activity editor(ListView list, int page, int row) {
        if (row < 0) root(page).findViewById(R.id.fab).performClick();
        else list.getOnItemLongClickListener().onItemLongClick(list, rowsOf(list)[row], row, 0);
        asked = shadowOf(device).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Schedule_Add_Activity.class, asked).setup().get();
    }

    /** Taps Add, Update or Delete (and Yes), waits for the board's answer, taps OK and hands the result to the tab. */
    private void save(Schedule_Add_Activity editor, int button, String message) throws Exception {
        editor.findViewById(button).performClick();
        if (button == R.id.btnDelete) ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        shadowOf(device).receiveResult(asked, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void type(Schedule_Add_Activity editor, int id, String text) {
        ((TextView) editor.findViewById(id)).setText(text);
    }

    private static void click(Schedule_Add_Activity editor, int... ids) {
        for (int id : ids) editor.findViewById(id).performClick();
    }

    private static void time(Schedule_Add_Activity editor, int id, int hour, int minute) {
        editor.findViewById(id).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets a value in the motion-timeout or temperature dialog. */
    private static void value(Schedule_Add_Activity editor, int id, String value) {
        editor.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.display)).setText(value);
        dialog.findViewById(R.id.btn_set_DeviceCode).performClick();
    }

    private static View[] rowsOf(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        View[] rows = new View[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = list.getChildAt(i);
        return rows;
    }

    private static String text(View row, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) out.append(out.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
        return out.toString();
    }

    private static String checked(View row, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) out.append(((CompoundButton) row.findViewById(id)).isChecked() ? 1 : 0);
        return out.toString();
    }

    private static String checked(RadioGroup group) {
        return (((CompoundButton) group.getChildAt(0)).isChecked() ? "1" : "0") + (((CompoundButton) group.getChildAt(1)).isChecked() ? "1" : "0");
    }
}
