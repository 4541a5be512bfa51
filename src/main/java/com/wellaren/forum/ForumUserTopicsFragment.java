/*
 * Lists the titles of one member's topics, started or replied to, from the module id, user name,
 * user id and display mode in the arguments, using a ForumListLoader over the fragment's own
 * ListView.
 */
package com.wellaren.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ForumTypes;
import com.wellaren.manager.AccountStore;
import com.wellaren.web.BaseFragment;

import java.util.List;

/** The topics that a member started or replied to, as ARG_DISPLAY_MODE says. */
public final class ForumUserTopicsFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ListView is the fragment's whole view, which getView hands to the loader below.
        return new ListView(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so getView already returns the ListView.
        super.onActivityCreated(savedInstanceState);
        final ApplicationContext applicationContext = (ApplicationContext) getActivity().getApplicationContext();
        final Bundle args = getArguments();
        new ForumListLoader((ListView) getView()) {
            @Override
            protected AccountStore.ApiResult<List<String>> load() throws Exception {
                // The arguments must hold ARG_DISPLAY_MODE, since AccountStore calls name() on it;
                // a null name and id ask for the signed-in member's topics.
                return applicationContext.accountStore.getUserTopics(args.getLong("ARG_MODULE_ID"), args.getString("ARG_USER_NAME"),
                        args.getString("ARG_USER_ID"), (ForumTypes.DisplayMode) args.getSerializable("ARG_DISPLAY_MODE"));
            }
        }.execute();
    }
}
