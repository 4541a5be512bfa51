/*
 * Shows a forum module's account screen as two cards: one with account actions and one with forum
 * links. onActivityCreated reads the module id from the fragment arguments, fetches the
 * ForumSession for it from the account store, hides both cards and starts LoadAccountTask. In the
 * background, that task loads the config and the user when either is missing, signing in first
 * with stored credentials if the store reports no sign-in. Back on the UI thread, it builds new
 * cards from the session, shows them, rebuilds the options menu and fades out the progress bar.
 * Each card row routes a tap to a forum activity by its action string, passing the module id.
 * Sign-out clears the session user and stored credentials, then runs SignOutTask to sign out in
 * the background.
 */
package com.wellaren.forum;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumSession;
import com.wellaren.web.BaseFragment;
import com.wellaren.helper.ColorHelper;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.AccountStore;
import com.wellaren.util.BaseAsyncTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.learn.english.myanmar.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    /**
     * Cast once in onCreate; every inner card, header and task reads the theme config, account
     * store and credential store through this field.
     */
    protected ApplicationContext applicationContext;
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated, and passed to the store's load
     * and sign-out calls and as an extra to every activity this screen starts.
     */
    protected long moduleId;
    private SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs; onQueryTextSubmit collapses it, which works
     * because the search view only gets this fragment as its listener after the item was found.
     */
    protected MenuItem searchItem = null;

    /**
     * Fetched in onActivityCreated and shared by both cards, the tasks and the menu code; card
     * builders read its sign-in state, config and user each time they run, and sign-out sets its
     * user to null.
     */
    private ForumSession session;
    /**
     * Found in the activity's view tree and kept hidden until the first LoadAccountTask finishes,
     * then refilled on each later load.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the host calls onCreateOptionsMenu and onOptionsItemSelected for the refresh
        // and search items.
        this.setHasOptionsMenu(true);
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen by an exact match on "DARK"; any other value, including a different
        // letter case, gives the light layout, and a null PrimaryBgColor would throw here.
        if (applicationContext.config.theme.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A Bundle returns 0 for a missing long key, so a fragment created without ARG_MODULE_ID
        // works with module id 0; null arguments throw here.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        // Every later method that reads session relies on this assignment having run.
        session = applicationContext.accountStore.getSession(moduleId);

        // The lookup goes through the activity rather than getView, so the ids card_account and
        // card_forum must resolve in the activity's current view tree.
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Both cards stay hidden so the user never sees an empty card while the first load runs.
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // The task is also kept in loadTask so the refresh item can tell whether a load is still
        // running.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu resource must hold menu_refresh and menu_search, since both are looked up
        // below; a missing item ends up in the outer catch.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

            searchItem = menu.findItem(R.id.menu_search);

            // Search is offered only when guests may search or the user is signed in, and only
            // inside MainActivity. onPostExecute invalidates the menu, so this test runs again
            // with the session state from each finished load.
            if ((session.isGuestSearchEnabled() || session.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();
                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));
                    // The searchable settings come from the host activity's component; when that
                    // activity declares none, getSearchableInfo returns null and the view is set
                    // up without them.
                    SearchManager searchManager = (SearchManager) applicationContext.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());

                        searchView.setSearchableInfo(info);
                    }
                    // Registering the fragment sends each submitted query to onQueryTextSubmit,
                    // which opens ForumSearchActivity.
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception ex) {
                    // A failure while setting up the search view is only logged; the item stays
                    // visible and its icon is still chosen below.
                    ErrorLogger.log(ex);
                }
                // The icon colour follows the action bar background: if ColorHelper picks white as
                // the contrast colour, white icons are used, otherwise black. A malformed colour
                // string makes Color.parseColor throw, which the outer catch logs, leaving the
                // menu's default icons.
                if (ColorHelper.getContrastColor(Color.parseColor(applicationContext.config.theme.ActionBarBgColor)) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            } else {
                // In this branch the refresh item keeps the icon from the menu resource, because
                // icons are only set when search is shown.
                searchItem.setVisible(false);
            }

        } catch (Exception ex) {
            // Also catches a null session, which throws when the search condition is evaluated.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle Menu options
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            // A new load starts only when none exists or the last one reached FINISHED; taps
            // during a running load are ignored, so the cards are not rebuilt twice at once from
            // this item.
            if (loadTask == null || loadTask.status == BaseAsyncTask.Status.FINISHED) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
            break;
        }
        // Still passes the item to super, so the host's own handling of the same ids also runs.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Returning false leaves each keystroke to the SearchView's default handling; nothing is
        // filtered while typing.
        return false;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 starts a reload; any other code leaves the cards as they are. This
        // reload does not check whether loadTask is still running.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public final boolean onClose() {
        // Returning false lets the SearchView carry out its default close behaviour.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // The search itself runs in ForumSearchActivity, which receives the module id and the raw
        // query text as extras.
        Intent intent = new Intent(applicationContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);
        // Collapsing the action view returns the toolbar to the plain search icon; returning true
        // tells the SearchView the submit was handled here.
        searchItem.collapseActionView();
        return true;
    }

    /**
     * Holds the most recent load; it is replaced by refresh, by onActivityResult and by
     * onActivityCreated.
     */
    private LoadAccountTask loadTask;

    /**
     * Loads missing account data off the UI thread, then rebuilds both cards on it.
     */
    private final class LoadAccountTask extends BaseAsyncTask {
        @Override
        protected final Object doInBackground() {
            // Background process
            return loadAccount();
        }

        /**
         * Returns false after logging any exception and true otherwise. onPostExecute does not
         * read this value, so the cards are rebuilt from whatever the session holds either way.
         */
        private Boolean loadAccount() {
            try {
                // The config is requested only while session.config is null, so a refresh after a
                // successful load does not request it again.
                if (session.config == null) {
                    applicationContext.accountStore.loadConfig(moduleId);
                }
                if (session.user == null) {
                    // Stored credentials are used only when no user is loaded and the store
                    // reports no active sign-in; loadUser below runs in both cases.
                    if (applicationContext.accountStore.isSignedIn() == false) {
                        String username = applicationContext.credentialStore.getUserName(session);
                        String password = applicationContext.credentialStore.getPassword(session);
                        applicationContext.accountStore.signIn(username, password);
                    }
                    applicationContext.accountStore.loadUser(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }

            return true;
        }

        @Override
        protected final void onPreExecute() {
            try {
                // getView can be null if the view is already gone; the resulting exception is
                // caught and logged, and the load still runs.
                ProgressBar progressBarView = (ProgressBar) getView().findViewById(R.id.progress);
                progressBarView.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // When the fragment is no longer attached, getActivity and getString cannot be used,
            // so all UI work is skipped and the cards keep their old content.
            if (!isAdded()) {
                return;
            }

            // A new card is built on each load so initChildren reads the current session. For
            // example, after a successful sign-in the rows change from Sign in and Sign up to the
            // signed-in set ending with Profile and Sign out.
            AccountListCard accountListCard = new AccountListCard(applicationContext);
            accountListCard.init();
            // setCard is used only on the first load. Reloads keep the existing card view and pass
            // the new card to replaceCard.
            if (accountCard.getCard() == null) {
                accountCard.setCard(accountListCard);
            } else {
                accountCard.replaceCard(accountListCard);
            }
            accountCard.setVisibility(View.VISIBLE);

            ForumListCard forumListCard = new ForumListCard(applicationContext);
            forumListCard.init();
            if (forumCard.getCard() == null) {
                forumCard.setCard(forumListCard);
            } else {
                forumCard.replaceCard(forumListCard);
            }
            forumCard.setVisibility(View.VISIBLE);
            // Search is shown from the loaded config and user, so the menu is built again.
            getActivity().supportInvalidateOptionsMenu();

            try {
                // A view animation does not change visibility by itself, so ProgressFadeListener
                // hides the bar when the fade ends; without it the bar would show again at full
                // opacity.
                if (getView() != null) {
                    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);

                    anim.setAnimationListener(new ProgressFadeListener(progressBar));
                    progressBar.startAnimation(anim);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Hides the given progress bar once the fade-out ends; the start and repeat callbacks do
     * nothing.
     */
    final class ProgressFadeListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

    }

    /**
     * Card with a Forum header and one or two rows: People when allowed and Statistics always;
     * setupChildView then fills each row.
     */
    public final class ForumListCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {

        public ForumListCard(Context context) {
            super(context);
        }

        @Override
        protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            ForumCardHeader header = new ForumCardHeader(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        protected final void initCard() {
            // Both cards turn the shadow off, so they draw flat.
            setShadow(false);
        }

        /**
         * Assigned a new list on each initChildren call.
         */
        private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> items;

        @Override
        protected final List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
            items = new ArrayList<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject>();

            // The People row needs a loaded config, people not hidden, and either
            // guestPeopleEnabled exactly "1" or a signed-in user. For example, with config loaded,
            // guestPeopleEnabled "0" and no sign-in there is no row, while the same config with a
            // signed-in user shows it. A null config always hides the row.
            boolean showPeople = session.config != null && !session.isPeopleHidden()
                    && (session.config.guestPeopleEnabled != null && session.config.guestPeopleEnabled.equals("1") || session.isSignedIn());
            if (showPeople) {
                ForumListItem listItem = new ForumListItem(this);
                listItem.label = getString(R.string.people);
                listItem.action = "PEOPLE";
                listItem.iconResId = R.drawable.ic_group_grey600_48dp;
                items.add(listItem);
            }

            // Statistics is added with no condition, so this card always has at least one row.
            ForumListItem listItem = new ForumListItem(this);
            listItem.label = getString(R.string.statistics);
            listItem.action = "STATISTICS";
            listItem.iconResId = R.drawable.ic_view_list_grey600_18dp;
            items.add(listItem);

            return items;
        }

        @Override
        public final View setupChildView(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject cardChild, View view) {

            // Called for each row with a view inflated from getChildLayoutId, so that layout must
            // hold row_label and row_value as well.
            TextView rowLabel = (TextView) view.findViewById(R.id.row_label);
            TextView rowValue = (TextView) view.findViewById(R.id.row_value);
            // Row layouts must hold a view with the id icon, or findViewById returns null and
            // setImageResource throws.
            ImageView rowIcon = (ImageView) view.findViewById(R.id.icon);
            ForumListItem item = (ForumListItem) cardChild;
            rowLabel.setText(item.label);
            // initChildren never assigns value, so row_value receives null and shows no text.
            rowValue.setText(item.value);
            rowIcon.setImageResource(item.iconResId);
            // Every icon gets the same blue tint at alpha 200 of 255, whatever the theme.
            rowIcon.setColorFilter(Color.argb(200, 60, 178, 239)); // Icon

            return view;
        }

        @Override
        public final int getChildLayoutId() {
            // Uses the same exact "DARK" test as onCreateView, so the rows match the screen
            // layout.
            if (applicationContext.config.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            return R.layout.forum_account_cardwithlist_item_light;
        }

        public final class ForumCardHeader extends it.gmariotti.cardslib.library.internal.CardHeader {
            /**
             * When this is null or empty the header icon is hidden; otherwise it is loaded as a
             * remote image.
             */
            public String avatarUrl;

            public ForumCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                // With no view there is nothing to fill, so both the icon and the title steps are
                // skipped.
                if (view == null)
                    return;
                //Setup icon
                SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (icon != null) {
                    if (TextUtils.isEmpty(avatarUrl)) {
                        icon.setVisibility(View.GONE);
                    } else {
                        try {
                            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build());
                            // With tap-to-retry off, a failed image load stays failed until the
                            // header is bound again.
                            builder.setTapToRetryEnabled(false);
                            // Passing the current controller lets Fresco reuse it when the header
                            // view is bound again.
                            icon.setController(builder
                                    .setOldController(icon.getController()).build());
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                }
                //Setup title
                TextView mTitleView = (TextView) view.findViewById(R.id.card_header_title);
                if (mTitleView != null) {
                    // mTitle holds the text passed to setTitle in initCardHeader.
                    mTitleView.setText(mTitle);
                    if (applicationContext.config.theme.PrimaryBgColor.equals("DARK")) {
                        mTitleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        mTitleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * Row data for the forum card; the click listener set in the constructor reads action to
         * choose the activity to open.
         */
        public final class ForumListItem extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconResId;
            public String action;

            public ForumListItem(it.gmariotti.cardslib.library.internal.Card parentCard) {
                super(parentCard);
                this.setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject card) {
                        ForumListItem item = (ForumListItem) card;
                        // Each item built in initChildren sets action, so equals is never called
                        // on null; an action matching neither branch does nothing.
                        if (item.action.equals("STATISTICS")) {
                            Intent intent = new Intent(applicationContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(applicationContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        }
                    }
                });
            }
        }

    }

    /**
     * Card headed by the user name or a generic Account title, with rows that depend on whether
     * the session is signed in.
     */
    public final class AccountListCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {

        public AccountListCard(Context context) {
            super(context);
        }

        @Override
        protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            AccountCardHeader header = new AccountCardHeader(getContext());
            // The user name becomes the title only when the session is signed in and the name is
            // not empty; the avatar URL is copied only in that case, so a signed-out header shows
            // the default avatar.
            if (session.isSignedIn() && !TextUtils.isEmpty(session.user.userName)) {
                header.setTitle(session.user.userName);
                header.avatarUrl = session.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        protected final void initCard() {
            setShadow(false);
        }

        private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> items;

        @Override
        protected final List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
            // Signed out gives Sign in, plus Sign up when allowed; signed in gives Messages and
            // Conversations when each is enabled, then Profile and Sign out. For example, signed
            // in with messages on and conversations off gives Messages, Profile, Sign out.
            items = new ArrayList<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject>();

            if (!session.isSignedIn()) {
                AccountListItem listItem = new AccountListItem(this);
                listItem.label = getString(R.string.sign_in);
                listItem.action = "SIGNIN";
                listItem.iconResId = R.drawable.ic_person_grey600_18dp;
                items.add(listItem);
            }

            // Sign up needs a loaded config whose signUpEnabled is exactly "1"; any other value,
            // or a null config, leaves only Sign in.
            boolean showSignUp = !session.isSignedIn() && session.config != null && session.config.signUpEnabled != null
                    && session.config.signUpEnabled.equals("1");
            if (showSignUp) {
                AccountListItem listItem = new AccountListItem(this);
                listItem.label = getString(R.string.sign_up);
                listItem.action = "SIGNUP";
                listItem.iconResId = R.drawable.ic_person_grey600_18dp;
                items.add(listItem);
            }

            boolean allowShowMessage = session.isSignedIn() && session.isMessageEnabled();
            if (allowShowMessage) {
                AccountListItem listItem = new AccountListItem(this);
                listItem.label = getString(R.string.messages);
                listItem.action = "MESSAGE";
                listItem.iconResId = R.drawable.ic_message_grey600_18dp;
                items.add(listItem);
            }

            boolean allowShowConversation = session.isSignedIn() && session.isConversationEnabled();
            if (allowShowConversation) {
                AccountListItem listItem = new AccountListItem(this);
                listItem.label = getString(R.string.conversations);
                listItem.action = "CONVERSATION";
                listItem.iconResId = R.drawable.ic_message_grey600_18dp;
                items.add(listItem);
            }

            if (session.isSignedIn()) {
                AccountListItem listItem = new AccountListItem(this);
                listItem.label = getString(R.string.profile);
                listItem.action = "PROFILE";
                listItem.iconResId = R.drawable.ic_account_circle_grey600_48dp;
                items.add(listItem);
            }

            if (session.isSignedIn()) {
                AccountListItem listItem = new AccountListItem(this);
                listItem.label = getString(R.string.sign_out);
                listItem.action = "SIGNOUT";
                listItem.iconResId = R.drawable.ic_person_grey600_18dp;
                items.add(listItem);
            }

            return items;
        }

        @Override
        public final View setupChildView(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject cardChild, View view) {

            TextView rowLabel = (TextView) view.findViewById(R.id.row_label);
            TextView rowValue = (TextView) view.findViewById(R.id.row_value);
            ImageView rowIcon = (ImageView) view.findViewById(R.id.icon);
            // The cast holds because initChildren adds only AccountListItem rows to this card.
            AccountListItem item = (AccountListItem) cardChild;
            rowLabel.setText(item.label);
            rowValue.setText(item.value);
            rowIcon.setImageResource(item.iconResId);
            rowIcon.setColorFilter(Color.argb(200, 60, 178, 239)); // Icon

            return view;
        }

        @Override
        public final int getChildLayoutId() {
            if (applicationContext.config.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            return R.layout.forum_account_cardwithlist_item_light;
        }

        public final class AccountCardHeader extends it.gmariotti.cardslib.library.internal.CardHeader {
            public String avatarUrl;

            public AccountCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view == null)
                    return;
                //Setup icon
                SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (icon != null) {
                    try {
                        // Unlike the forum header, this icon is never hidden: an empty URL loads
                        // the bundled default avatar for the current theme instead.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            if (applicationContext.config.theme.PrimaryBgColor.equals("DARK")) {
                                // UriUtil.getUriForResourceId turns the drawable id into a
                                // resource URI, so Fresco loads the default avatar from the app
                                // instead of the network.
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark)).build());
                                builder.setTapToRetryEnabled(false);
                                icon.setController(builder
                                        .setOldController(icon.getController()).build());
                            } else {
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light)).build());
                                builder.setTapToRetryEnabled(false);
                                icon.setController(builder
                                        .setOldController(icon.getController()).build());
                            }
                        } else {
                            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build());
                            builder.setTapToRetryEnabled(false);
                            icon.setController(builder
                                    .setOldController(icon.getController()).build());
                        }

                    } catch (Exception ex) {
                        // An image setup failure is only logged; the title below is still set.
                        ErrorLogger.log(ex);
                    }
                }
                //Setup title
                TextView mTitleView = (TextView) view.findViewById(R.id.card_header_title);
                if (mTitleView != null) {
                    mTitleView.setText(mTitle);
                    if (applicationContext.config.theme.PrimaryBgColor.equals("DARK")) {
                        mTitleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        mTitleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * Row data for the account card; its click listener maps action to an activity, a sign-out
         * prompt or nothing.
         */
        public final class AccountListItem extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconResId;
            public String action;

            public AccountListItem(it.gmariotti.cardslib.library.internal.Card parentCard) {
                super(parentCard);
                this.setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject card) {
                        AccountListItem item = (AccountListItem) card;
                        if (item.action.equals("MESSAGE")) {
                            Intent intent = new Intent(applicationContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(applicationContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("SETTINGS")) {
                            Intent intent = new Intent(applicationContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(applicationContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PROFILE")) {
                            // Sign-in state is checked again at tap time because sign-out clears
                            // session.user while the card can still show this row.
                            if (session.isSignedIn()) {
                                Intent intent = new Intent(applicationContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                // The profile screen receives both the user name and the user id
                                // of the signed-in user.
                                intent.putExtra("ARG_USER_NAME", session.user.userName);
                                intent.putExtra("ARG_USER_ID", session.user.userId);
                                getActivity().startActivity(intent);
                            }
                        } else if (item.action.equals("SIGNIN")) {
                            Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the activity, so the result goes to the activity's
                            // onActivityResult with request code 3; sign-up below uses code 7.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            Intent intent = new Intent(applicationContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.action.equals("SIGNOUT")) {
                            // The sign-out runs only after the user confirms; the negative button
                            // has no listener and just closes the dialog.
                            new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The local user and saved credentials are cleared on
                                            // the UI thread before SignOutTask starts, so they are
                                            // gone whether or not the background sign-out
                                            // succeeds.
                                            session.user = null;
                                            applicationContext.credentialStore.setUserName(session, null);
                                            applicationContext.credentialStore.setPassword(session, null);
                                            new SignOutTask().execute();
                                            ((MainActivity) getActivity()).refreshNavigation();
                                        }

                                    }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

    }

    /**
     * Signs the module out through the account store in the background and then drops the store's
     * cookies and token.
     */
    private final class SignOutTask extends BaseAsyncTask {
        /**
         * Holds the value returned by accountStore.signOut for this module.
         */
        private boolean signedOut;

        @Override
        protected final Object doInBackground() {
            // Background process
            signedOut = applicationContext.accountStore.signOut(moduleId);
            AccountStore store = applicationContext.accountStore;
            // Cleared after signOut returns, whatever it returned; if signOut throws, these two
            // lines do not run.
            store.cookies = null;
            store.token = null;
            return null;
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The only step after sign-out is the attachment check; no view is updated here.
            try {
                if (!isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return;
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }
}
