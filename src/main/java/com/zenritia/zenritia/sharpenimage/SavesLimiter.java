package com.zenritia.zenritia.sharpenimage;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Counts free sharpens as a single number in a text file in internal storage. Two or more uses
 * reach USAGE_LIMIT.
 */
public class SavesLimiter {
    private final Context _context;
    public static final int USAGE_LIMIT = 2;

    public SavesLimiter(Context context){
        _context = context;
    }

    private String getUsageFileName(){
        String usageFileName = "shic.dat";
        return usageFileName;
    }

    private String getUsageFolder(){
        String loc = _context.getFilesDir() + "/SharpenImageUsages";
        return loc;
    }

    /**
     * A missing file means no uses yet, and an empty file counts as 0. Non-numeric content throws
     * NumberFormatException.
     */
    public boolean didUserExceedLimit(){
        String loc = getUsageFolder();
        File usagesFile = new File(loc + getUsageFileName());

        if(!usagesFile.exists()){
            return false;
        }

        int currentCounterInteger;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(usagesFile));
            String currentCounterFromFile = reader.readLine();
            currentCounterInteger = currentCounterFromFile != null ? Integer.parseInt(currentCounterFromFile) : 0;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        if(currentCounterInteger >= USAGE_LIMIT)
            return true;

        return false;
    }

    /**
     * Adds one to the stored count, or writes 0 when resetCounter is true, then shows how many
     * uses remain.
     */
    public void increaseOneUsage(boolean resetCounter){
        String loc = getUsageFolder();
        File myDir = new File(loc);
        if(!myDir.exists()){
            try {
                myDir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        File usagesFile = new File(loc + getUsageFileName());
        if(!usagesFile.exists()){
            try {
                usagesFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        BufferedReader reader = null;
        int currentCounterInteger;
        try {
            reader = new BufferedReader(new FileReader(usagesFile));
            String currentCounterFromFile = reader.readLine();
            currentCounterInteger = currentCounterFromFile != null ? Integer.parseInt(currentCounterFromFile) : 0;

            currentCounterInteger += 1;
            reader.close();

            // For example, a stored 1 becomes 2, and the toast then says 0 left.
            int newCounter = resetCounter ? 0 : currentCounterInteger;
            BufferedWriter bw = new BufferedWriter(new FileWriter(usagesFile, false));
            bw.write(String.valueOf(newCounter));
            bw.close();

            int finalCurrentCounterInteger = newCounter;
            ((MainActivity)_context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(_context, "There are " + (USAGE_LIMIT - finalCurrentCounterInteger) + " sharpens left in free version", Toast.LENGTH_LONG).show();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Writing 0 gives back the full USAGE_LIMIT allowance.
     */
    public void resetCounterDueToReward() {
        increaseOneUsage(true);
    }
}
