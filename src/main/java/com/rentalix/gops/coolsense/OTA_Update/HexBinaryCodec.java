/*
 * Static string transforms that the update screen chains as binaryToHex, then swapChars, then
 * hexToBinary, each building a new string from its input. None of them check length or characters,
 * so malformed input ends in an index or number-format exception.
 */
package com.rentalix.gops.coolsense.OTA_Update;

public final class HexBinaryCodec

{

    // Expands each hex pair into its 8 bits, followed by the decimal values of both digits (values up to 9 get a leading '0').
    public static String hexToBinary(String hex)
    {
        int i=0;
        String result = new String();

        while(i<hex.length())
        {
            // The length must be even; a lone last character makes substring throw.
            String hexPair=hex.substring(i,i+2);

            for(int j=0;j<2;j++)
            {
                String s=Integer.toBinaryString(Integer.parseInt(Character.toString(hexPair.charAt(j)),16));
                while (s.length()<4) s="0"+s;
                result = result + s;
            }

            int num = Integer.parseInt(Character.toString(hexPair.charAt(0)),16);
            result = (num<=9)? result+"0"+num : result+num;

            num = Integer.parseInt(Character.toString(hexPair.charAt(1)),16);
            result = (num<=9)? result+"0"+num : result+num;

            i+=2;
        }
        return result;
    }

    // Takes the first 8 bits of every 12-character group and writes them as two hex digits.
    public static String binaryToHex(String bin)
    {
        String output = new String();

        for(int i=0;i<bin.length();)
        {
            String hexByte = Integer.toString(Integer.parseInt(bin.substring(i,i+8),2),16);
            if(hexByte.length() == 1)
                hexByte = "0"+hexByte;
            output = output + hexByte;
            // Steps by 12 to skip the four decimal characters that hexToBinary adds, so
            // "001110100310" turns back into "3a"; the last group needs at least 8 characters.
            i+=12;
        }
        return output;

    }

    // Swaps neighbouring characters starting at index 1, then swaps every other character from both ends inward.
    public static String swapChars(String input)
    {
        StringBuffer inputBuffer = new StringBuffer(input);

        for(int i=1;i<input.length()-2;i+=2)
        {
            char temp = inputBuffer.charAt(i);
            inputBuffer.setCharAt(i,inputBuffer.charAt(i+1));
            inputBuffer.setCharAt(i+1, temp);
        }

        // Traced on "abcdef": the first loop swaps indices 1,2 and 3,4, giving "acbedf"; this loop
        // swaps 0 with 5 and 2 with 3, giving "fcebda".
        for(int i=0,j=input.length()-1;i<input.length()/2;i+=2,j-=2)
        {
            char temp = inputBuffer.charAt(i);
            inputBuffer.setCharAt(i,inputBuffer.charAt(j));
            inputBuffer.setCharAt(j, temp);
        }

        return inputBuffer.toString();
    }
}
