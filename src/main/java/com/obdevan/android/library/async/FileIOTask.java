/*
 * Runs one file operation on a background thread and returns its outcome as a Bundle, which
 * onPostExecute forwards on the main thread as a Message's data. Every operation works in the
 * folder study_aids under the app's files directory. SAVE and DELETE act on the single file
 * derived from the title, while READ_ALL parses every file in the folder as the given class.
 */
package com.obdevan.android.library.async;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.obdevan.android.library.common.ObdeVanException;
import com.obdevan.android.library.model.StudyAid;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Saves, deletes or reads the study aids kept on the device, one JSON file each, named by title.
 * The operation is the argument of execute: SAVE, DELETE or READ_ALL. The handler, if any, gets
 * "success", "studyAids" (for READ_ALL) or "error".
 */
public class FileIOTask<T extends StudyAid> extends AsyncTask<Integer, Void, Bundle> {

    public static final int SAVE = 1;
    public static final int DELETE = 2;
    public static final int READ_ALL = 3;

    private final File folder;
    private final T studyAid;
    private final String title;
    private final Class<T> clazz;
    private final Handler handler;

    public FileIOTask(Context context, T studyAid, String title, Class<T> clazz, Handler handler) {
        this.folder = new File(context.getFilesDir(), "study_aids");
        this.studyAid = studyAid;
        this.title = title;
        this.clazz = clazz;
        this.handler = handler;
    }

    @Override
    protected Bundle doInBackground(Integer... operation) {
        Bundle result = new Bundle();
        // Uri.encode turns characters such as "/" and spaces into escapes, so "A/B c" becomes
        // A%2FB%20c.json and a title cannot form a subfolder.
        File file = new File(folder, Uri.encode(title) + ".json");
        try {
            switch (operation[0]) {
                case SAVE:
                    // Creates the folder on the first save; later saves find it already there.
                    folder.mkdirs();
                    Files.write(file.toPath(), new Gson().toJson(studyAid).getBytes(StandardCharsets.UTF_8));
                    result.putBoolean("success", true);
                    break;
                case DELETE:
                    // Reports false, not an error, when the file was absent or could not be
                    // removed.
                    result.putBoolean("success", file.delete());
                    break;
                case READ_ALL:
                    ArrayList<T> studyAids = new ArrayList<>();
                    File[] files = folder.listFiles();
                    // listFiles gives null when the folder does not exist yet, which yields an
                    // empty list.
                    for (int i = 0; files != null && i < files.length; i++) {
                        studyAids.add(new Gson().fromJson(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8), clazz));
                    }
                    result.putParcelableArrayList("studyAids", studyAids);
                    break;
                default:
                    // Being unchecked, this escapes the IOException catch, so the task ends by
                    // throwing instead of returning an error bundle.
                    throw new ObdeVanException("Unknown file operation " + operation[0]);
            }
        } catch (IOException e) {
            result.putString("error", e.toString());
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.setData(result);
            handler.sendMessage(message);
        }
    }
}
