package com.wellaren.forum;

import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.AccountStore;
import com.wellaren.util.BaseAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one list from the forum off the UI thread and shows it in a ListView. A failure shows an
 * empty list and toasts the server's message, if any.
 */
public abstract class ForumListLoader extends BaseAsyncTask {
    private final ListView listView;

    public ForumListLoader(ListView listView) {
        this.listView = listView;
    }

    protected abstract AccountStore.ApiResult<List<String>> load() throws Exception;

    @Override
    protected final Object doInBackground() {
        try {
            return load();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Object r) {
        AccountStore.ApiResult<List<String>> result = (AccountStore.ApiResult<List<String>>) r;
        List<String> items = result != null && result.success ? result.data : new ArrayList<String>();
        listView.setAdapter(new ArrayAdapter<String>(listView.getContext(), android.R.layout.simple_list_item_1, items));
        if (result != null && !result.success && !TextUtils.isEmpty(result.message)) {
            Toast.makeText(listView.getContext(), result.message, Toast.LENGTH_LONG).show();
        }
    }
}
