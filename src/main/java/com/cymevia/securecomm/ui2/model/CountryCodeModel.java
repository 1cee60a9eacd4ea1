/*
 * Loads two country-code lists from raw JSON resources on a background thread and stores a chosen
 * country in preferences. loadCountryCode starts a new thread that reads both resources through
 * getCountryCodes and puts them in a map under "major" and "normal". It then posts onSuccess
 * through the handler, so the callback runs on the handler's thread and never on the worker
 * thread. An IOException from either read posts onFail instead. saveCountryCode writes four
 * preference values on the calling thread. writeToFile and getLogDir write each entry's getCca2
 * value to a file on external storage.
 */
package com.cymevia.securecomm.ui2.model;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.google.gson.Gson;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.data.CountryCode;
import com.cymevia.securecomm.ui2.presenter.CountryCodePresenter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class CountryCodeModel implements ICountryCodeModel {
    private static final String TAG = CountryCodePresenter.class.getSimpleName();
    private Context context;
    /**
     * Both success and failure callbacks are posted here, so they run on whatever thread owns this
     * handler's looper.
     */
    private Handler handler;

    public CountryCodeModel(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void loadCountryCode( ICallBack iCallBack) {
        // Each call starts its own thread, so repeated calls run concurrently and each one posts
        // its own result.
        new Thread(() -> {
            try {
                CountryCode[] majorCountryData = getCountryCodes(R.raw.major_country_code);
                // Nothing is posted until both reads finish, so a failure reading this second list
                // discards the first list as well.
                CountryCode[] countryData = getCountryCodes(R.raw.country_code);
                Map<String, CountryCode[]> map = new HashMap<>();
                map.put("major", majorCountryData);
                map.put("normal", countryData);
                // With a null callback the resources are still read and parsed, but nothing is
                // delivered.
                if (iCallBack != null) {
                    handler.post(() -> iCallBack.onSuccess(map));
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (iCallBack != null) {
                    handler.post(() -> iCallBack.onFail());
                }
            }
        }).start();
    }
    /**
     * Joins every line of the resource into one string without line breaks, then parses that
     * string as a JSON array of CountryCode through DataManager.fromJson using a fresh Gson.
     */
    private CountryCode[] getCountryCodes(int Id) throws IOException {
        StringBuilder sb = new StringBuilder();

        InputStream is = context.getResources().openRawResource(Id);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;

        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        is.close();

        Gson gson = new Gson();

        return DataManager.fromJson(gson, sb.toString(), CountryCode[].class);
    }

    @Override
    public void saveCountryCode(String cc3,String countryCode,String diaCode,String displayName){
        PreferenceUtil.getInstance().setCountryCode3(cc3);
        PreferenceUtil.getInstance().setCountryCode(countryCode);
        PreferenceUtil.getInstance().setDiaNumber(diaCode);
        // The display name carries the dial code in parentheses, for example "Japan" with "+81" is
        // stored as "Japan (+81)".
        PreferenceUtil.getInstance().setCountryName(displayName + " (" + diaCode + ")");
    }

    /**
     * Creates the directory and the file if they are missing, then overwrites the file with one
     * line per entry. Spaces in each value become underscores, so "A B" is written as
     * "<item>A_B</item>". Each line is also printed to standard output and flushed as it is
     * written.
     */
    private void writeToFile(CountryCode[] data) {
        if (!getLogDir().exists()) {
            getLogDir().mkdirs();
        }
        String logFileName = "countryCode";
        File logFile = new File(getLogDir(), logFileName);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileOutputStream fos = new FileOutputStream(logFile);
            PrintWriter printWriter = new PrintWriter(fos);
            for (CountryCode countryCode : data) {
                StringBuilder sb = new StringBuilder();
                sb.append("<item>");
                sb.append(countryCode.getCca2().replace(" ","_"));
                sb.append("</item>");
                System.out.println("printWriter:" + sb);
                printWriter.println(sb);
                printWriter.flush();
            }
            printWriter.close();
            fos.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates LetsTalkLog on external storage if needed and returns a PROD path inside it. PROD
     * itself is not created here; writeToFile's mkdirs call creates it as a directory.
     */
    private static File getLogDir() {
        File logDir = new File(Environment.getExternalStorageDirectory(), "LetsTalkLog");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        return new File(logDir, "PROD");
    }

}
