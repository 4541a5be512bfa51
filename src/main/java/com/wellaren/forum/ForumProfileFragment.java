/*
 * Shows one forum user's profile as a list of label/value rows on a card. The module id and an
 * optional user name or id come from the fragment arguments, then LoadProfileTask fetches the
 * profile through the account store in fetchProfile and turns it into ProfileRow entries for a
 * ProfileStatsCard, or shows the empty view when there is nothing to show. The refresh menu item
 * and an activity result with request code 111 both run the same task again. The field profile is
 * shared state: onPostExecute writes it and the card header reads it for its title and avatar.
 * Submitting a search query opens ForumSearchActivity for the same module.
 */
package com.wellaren.forum;

import android.content.Context;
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
import android.widget.Toast;

import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.helper.ColorHelper;
import com.wellaren.helper.DateFormatter;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.AccountStore;
import com.wellaren.entity.ProfileRow;
import com.wellaren.entity.forum.ForumSession;
import com.wellaren.entity.forum.ForumUserProfile;
import com.wellaren.util.BaseAsyncTask;
import com.wellaren.web.BaseFragment;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.learn.english.myanmar.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements both SearchView listeners, but only query submission does anything; close and
 * text-change return false.
 */
public final class ForumProfileFragment extends BaseFragment implements
	SearchView.OnCloseListener, SearchView.OnQueryTextListener{

    protected ApplicationContext applicationContext;
	private CardViewNative statsCard;
	private TextView emptyView;
	/**
	 * Last successfully loaded profile; ProfileStatsCard.initCardHeader reads it, so it has to be
	 * assigned before a new card is initialised.
	 */
	private ForumUserProfile profile;
	/**
	 * Most recent load; the refresh item checks its status so that a tap during a running load
	 * starts no second task.
	 */
	private LoadProfileTask loadTask;
	private ForumSession session;
	protected long moduleId;
	/**
	 * Both stay null when their argument is absent; if both are null, fetchProfile loads the
	 * signed-in user's own profile instead.
	 */
	private String userName = null;
	private String userId = null;

	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
        // Every later callback uses applicationContext, so nothing else may run before onCreate
        // has set it.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
        // Only the exact string "DARK" selects the dark layout; any other value, including other
        // casing, gives the light one.
        if (applicationContext.config.theme.PrimaryBgColor.equals("DARK"))
       	 return inflater.inflate(R.layout.forum_profile_dark, null);
        else
        	 return inflater.inflate(R.layout.forum_profile_light, null);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated( savedInstanceState );
		final Bundle args = this.getArguments();
		// Bundle.getLong returns 0 when the key is missing, so a fragment without ARG_MODULE_ID
		// works against module 0.
		moduleId = args.getLong("ARG_MODULE_ID");
		if (args.containsKey("ARG_USER_NAME"))
			userName = args.getString("ARG_USER_NAME");
		if (args.containsKey("ARG_USER_ID"))
			userId = args.getString("ARG_USER_ID");
		// The session is read once here; fetchProfile later reads its config and user
		// and may fill them in.
		session = applicationContext.accountStore.getSession(moduleId);
		// The card and empty view are looked up through the activity and hidden until the first
		// load finishes.
		statsCard = (CardViewNative) this.getActivity().findViewById(R.id.card_profile_stats);
        statsCard.setVisibility(View.GONE);
		
		emptyView = (TextView) this.getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		
		// Started only after both views are found, because onPostExecute shows or hides them.
		loadTask = new LoadProfileTask();
		loadTask.execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_profile_option_menu, menu);
		try {
		MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
		// The refresh icon follows the contrast color of the action bar; a WHITE result picks the
		// white icon, anything else the black one. A bad color string or other exception is logged
		// and the icon from the menu XML stays.
		int textColor = ColorHelper.getContrastColor(Color.parseColor(applicationContext.config.theme.ActionBarBgColor));
		if (textColor == Color.WHITE)
			refreshMenu.setIcon(R.drawable.ic_refresh_white_24dp);
		else
			refreshMenu.setIcon(R.drawable.ic_refresh_black_24dp);	
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
	        // A new task starts only when none exists or the previous one reports FINISHED.
	        if (loadTask == null || loadTask.status == BaseAsyncTask.Status.FINISHED) {
	        	loadTask = new LoadProfileTask();
	    		loadTask.execute();
	        }
            break;
		}
		// The superclass result is returned even after refresh was handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 111 reloads for any resultCode, and unlike the refresh item it does not
		// check whether a load is already running.
		if (requestCode == 111) {
			loadTask = new LoadProfileTask();
			loadTask.execute();
		}
	}
	
   /**
    * One profile load: onPreExecute shows the progress bar, doInBackground returns fetchProfile's
    * result, and onPostExecute fills or hides the card and fades the bar out.
    */
   private final class LoadProfileTask extends BaseAsyncTask {


        private LoadProfileTask() {
        	
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The result is the ApiResult from fetchProfile, or null when fetchProfile caught an
            // exception or found no user.
            final AccountStore.ApiResult<ForumUserProfile> data = (AccountStore.ApiResult<ForumUserProfile>) result;
        	
            // getString, getActivity and the views need an attached fragment, so a result arriving
            // after detach is dropped.
            if (!isAdded())
            	return;
            
            	// Success needs a non-null result, its success flag and a non-null profile;
            	// anything else goes to the failure branch.
            	if(data != null && data.success && data.data != null) { 
                	
            		profile = data.data;
            		
            		// Rows come in a fixed order: online, last activity, registration date, post
            		// count, following, followers, then custom fields, and any null built-in field
            		// is skipped. A profile with only postCount 42 and one custom field yields two
            		// rows, the post count first.
            		List<ProfileRow> profileRowList = new ArrayList<ProfileRow>();
            		if (profile.isOnline != null) {
            			ProfileRow row = new ProfileRow();
            			row.label = getString(R.string.online);
            			row.value = profile.isOnline ? getString(R.string.yes) : getString(R.string.no);
            			profileRowList.add(row);
            		}
            		if (profile.lastActivity != null) {
            			ProfileRow row = new ProfileRow();
            			row.label = getString(R.string.last_activity);
            			// Both dates are formatted in the device's default time zone.
            			row.value = DateFormatter.formatDateTime(applicationContext, profile.lastActivity, TimeZone.getDefault());
            			profileRowList.add(row);
            		}
            		if (profile.registerDate != null) {
            			ProfileRow row = new ProfileRow();
            			row.label = getString(R.string.register_on);
            			row.value = DateFormatter.formatDateTime(applicationContext, profile.registerDate, TimeZone.getDefault());
            			profileRowList.add(row);
            		}
            		if (profile.postCount != null) {
            			ProfileRow row = new ProfileRow();
            			row.label = getString(R.string.post_count);
            			row.value = profile.postCount.toString();
            			profileRowList.add(row);
            		}
            		if (profile.followingCount != null) {
            			ProfileRow row = new ProfileRow();
            			row.label = getString(R.string.following_count);
            			row.value = profile.followingCount.toString();
            			profileRowList.add(row);
            		}
            		if (profile.followerCount != null) {
            			ProfileRow row = new ProfileRow();
            			row.label = getString(R.string.follower_count);
            			row.value = profile.followerCount.toString();
            			profileRowList.add(row);
            		}
            		// A custom field is copied only when both its label and its value are
            		// non-empty.
            		if (profile.customFields != null) {
            			for (ProfileRow profileRow : profile.customFields) {
            				if (!TextUtils.isEmpty(profileRow.label) && !TextUtils.isEmpty(profileRow.value)) {
                    			ProfileRow row = new ProfileRow();
                    			row.label = profileRow.label;
                    			row.value = profileRow.value;
                    			profileRowList.add(row);
            				}
            			}
            		}
            		
           			// Each load builds a new card; the first goes in with setCard, and later loads
           			// swap it in with replaceCard.
           			if (profileRowList.size() > 0) {
            			ProfileStatsCard card = new ProfileStatsCard(applicationContext);
	                    card.items = profileRowList;
	                    card.init();
	                    if (statsCard.getCard() == null) {
	                    	statsCard.setCard(card);
	                    } else {
	                    	statsCard.replaceCard(card);                      
	                    }
	                    statsCard.setVisibility(View.VISIBLE);
	                    emptyView.setVisibility(View.GONE);
            		} else {
	                    statsCard.setVisibility(View.GONE);
	                    emptyView.setVisibility(View.VISIBLE);
            		}
                }
                else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                	// The server message is toasted only when it is non-empty; a null result from
                	// an exception shows no toast.
                	if (data != null && data.message != null && data.message.length() > 0) {
                		Toast.makeText(getActivity(), data.message, Toast.LENGTH_LONG).show();
                	}
                }
            	
            	// The progress bar fades out after success and failure alike; its listener sets it
            	// GONE when the fade ends.
            	try {
                    if (getView() != null) {
        				 final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
        		            final Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
        		            fadeOutAnim.setAnimationListener(new ProgressFadeOutListener(progressBar));
        		            progressBar.startAnimation(fadeOutAnim);
        			}
            	}
				catch (Exception e) {
					ErrorLogger.log(e);
				}
        }

        @Override
        protected final Object doInBackground() {
        	return fetchProfile();
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPreExecute() {
	        try {
	        	// getView may be null here; the resulting exception is logged and the load still
	        	// runs.
	        	final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
	           
	            progressBar.setVisibility(View.VISIBLE);
	        }
	        catch (Exception ex) {
	            ErrorLogger.log(ex);
	        }
        }
        
        /**
         * Makes sure the module config is loaded, then fetches the profile of the user given in
         * the arguments, or else of the current session user, signing in first if needed. Any
         * exception is logged and turned into a null result.
         */
        private AccountStore.ApiResult<ForumUserProfile> fetchProfile() {
   
            try {
            	AccountStore.ApiResult<ForumUserProfile> result = null;
            	// Config is loaded only when the session has none yet.
            	if (session.config == null) {
            		applicationContext.accountStore.loadConfig(moduleId);
            	}
            	// Either a name or an id is enough; both are passed on and the other may be null.
            	if (userName != null || userId != null) {
                	result = applicationContext.accountStore.getUserProfile(moduleId, userName, userId);
            	} else {
            		// No user given: sign in if needed and show the current user's own profile
            		if (session.user == null) {
            			// Stored credentials for this session are used only when no one is signed
            			// in.
            			if (!applicationContext.accountStore.isSignedIn()) {
            				String username = applicationContext.credentialStore.getUserName(session);
            				String password = applicationContext.credentialStore.getPassword(session);
            				applicationContext.accountStore.signIn(username, password);
            			}
            			applicationContext.accountStore.loadUser(moduleId);
            		}
            		// If there is still no current user, result stays null and onPostExecute shows
            		// the empty view.
            		if (session.hasCurrentUser())
            			result = applicationContext.accountStore.getUserProfile(moduleId, session.user.userName, session.user.userId);
            	}
            	return result;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }
    } 
   
    /**
     * Card holding the profile rows: initChildren turns items into ProfileStatRow objects,
     * setupChildView binds them to the row layout, and initCardHeader builds a header from the
     * fragment's profile.
     */
    public final class ProfileStatsCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {

    	/**
    	 * Read by initChildren, so onPostExecute assigns it before calling init().
    	 */
    	List<ProfileRow> items;
    	private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> rows;
    	
        public ProfileStatsCard(Context context) {
            super(context);
        }

        @Override
        public final int getChildLayoutId() {
        	// Row layout follows the same "DARK" check as the fragment layout.
        	if (applicationContext.config.theme.PrimaryBgColor.equals("DARK"))
        		return R.layout.forum_profile_cardwithlist_item_dark;
        	else
        		return R.layout.forum_profile_cardwithlist_item_light;
        }

        @Override
        protected final List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
        	
        	rows = new ArrayList<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject>();
            
        	// Every row gets the same list icon.
        	for (ProfileRow item : items) {
        		ProfileStatRow row = new ProfileStatRow(this);
        		row.label = item.label;
        		row.value = item.value;
        		row.iconRes = R.drawable.ic_view_list_grey600_18dp;
        		rows.add(row);
        	}
            return rows;
        }
        
        /**
         * Tapping a row toasts its full value, which setupChildView may have shortened.
         */
        public final class ProfileStatRow extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
    		public String label;
    		public String value;
    		public int iconRes;
    		
            public ProfileStatRow(it.gmariotti.cardslib.library.internal.Card card) {
                super(card);
                this.setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
                	
                    @Override
                    public final void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject item) {
                    	ProfileStatRow listItem = (ProfileStatRow) item;
                        Toast.makeText(applicationContext, listItem.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        
        @Override
        public final View setupChildView(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject cursorListItem, View view) {
            TextView label = (TextView) view.findViewById(R.id.row_label);
            TextView value = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            ProfileStatRow listItem = (ProfileStatRow) cursorListItem;
            
            label.setText(listItem.label);
            
            // Values longer than 20 characters show their first 19 characters plus "..."; a
            // 25-character value displays as 22 characters, one of 20 or fewer is shown whole.
            if (listItem.value.length() > 20)
            	value.setText(listItem.value.substring(0, 19) + "...");
            else
            	value.setText(listItem.value);

            icon.setImageResource(listItem.iconRes);
            // Fixed tint with alpha 200 for every row icon, independent of theme.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }
        
        @Override
        protected final void initCard()
        {        	
        	setShadow(false);
        }
        
        /**
         * Header showing an avatar and the profile title; imageUrl is set by initCardHeader before
         * the header's views are set up.
         */
        public final class ProfileInfoHeader extends it.gmariotti.cardslib.library.internal.CardHeader {
    		public String imageUrl;
    		
            public ProfileInfoHeader(Context context) {
                super(context, R.layout.forum_profile_cardwithlist_header_info);
            }
            
            @Override
            public final void setupInnerViewElements(View view) {
                
                if (view != null) {
                    SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (icon != null) {
                        try {
                        	// An empty or null URL shows the bundled default avatar matching the
                        	// theme; otherwise the image is loaded from the URL.
                        	if (TextUtils.isEmpty(imageUrl)) {
                        		if (applicationContext.config.theme.PrimaryBgColor.equals("DARK")) {
                                  	PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                  			.setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark)).build());
                                  	// Tap-to-retry is off, so a failed image load stays failed.
                                  	builder.setTapToRetryEnabled(false);
                                	icon.setController(builder
                                			.setOldController(icon.getController()).build());
                        		}
                        		else
                        		{
                                  	PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                  			.setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light)).build());
                                  	builder.setTapToRetryEnabled(false);
                                	icon.setController(builder
                                			.setOldController(icon.getController()).build());
                        		}
                        	}
                        	else {
                        		PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(imageUrl));
                        		builder.setTapToRetryEnabled(false);
                            	icon.setController(builder
                            			.setOldController(icon.getController()).build());
                        	}
                        }
                        catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds whatever initCardHeader passed to setTitle.
                        title.setText(mTitle);
                        if (applicationContext.config.theme.PrimaryBgColor.equals("DARK"))
                        	title.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                        else
                        	title.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        @Override
        protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader()
        {
            final ProfileInfoHeader header = new ProfileInfoHeader(this.getContext());
            // Falls back to the "info" string when no profile has loaded or its display name is
            // empty.
            if (profile != null && !TextUtils.isEmpty(profile.displayName))
            	header.setTitle(profile.displayName);
            else
            	header.setTitle(ForumProfileFragment.this.getString(R.string.info));
            // A null imageUrl makes the header show the default avatar.
            if (profile != null && !TextUtils.isEmpty(profile.avatarUrl))
            	header.imageUrl = profile.avatarUrl;
            else
            	header.imageUrl = null;
            return header;
        }
    }
    
   
    /**
     * Sets the progress bar GONE when its fade-out ends, so it stays hidden instead of returning
     * to its visible state after the animation.
     */
    final class ProgressFadeOutListener implements Animation.AnimationListener {
        private ProgressBar progressBar;
		public ProgressFadeOutListener(ProgressBar progressBar) {
			super();
			this.progressBar = progressBar; 
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
    }

	@Override
	public boolean onClose() {
		// Returning false leaves SearchView's default close behaviour in place.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Nothing happens while typing; the search runs only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The search activity gets the same module id together with the query; returning true
		// marks the submit as handled.
		Intent myIntent = new Intent(applicationContext, ForumSearchActivity.class);
		myIntent.putExtra("ARG_MODULE_ID", moduleId);
		myIntent.putExtra("ARG_SEARCH_QUERY", query); 
		getActivity().startActivity(myIntent);
		return true;
	}

}
