/*
 * Shows the statistics of one forum module as a list card. The module id comes from the fragment
 * arguments and selects the session, and a background task fetches the statistics for that module.
 * The task turns each non-null statistic into a label and value row, then either shows the card
 * with those rows or shows the empty view. A progress bar is shown while the task runs and faded
 * out when it ends. The refresh menu item and an activity result with request code 111 both start
 * the load again, and the "DARK" theme setting picks the dark layouts throughout.
 */
package com.wellaren.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.wellaren.helper.ColorHelper;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.AccountStore;
import com.wellaren.entity.ProfileRow;
import com.wellaren.entity.forum.ForumSession;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.util.BaseAsyncTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.learn.english.myanmar.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
	/**
	 * Read from the arguments in onActivityCreated, then used both to look up the session and to
	 * fetch the statistics.
	 */
	protected long moduleId;
	protected ApplicationContext appContext;

	private ForumSession session;
	private CardViewNative statisticsCard;
	/**
	 * The most recently started task; the refresh handler checks its status so that two loads do
	 * not overlap.
	 */
	private StatisticsLoadTask loadTask;
	private TextView emptyView;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);
		// The application context must be an ApplicationContext, or this cast throws; it is set
		// here because onCreateView already reads its theme config.
		this.appContext = (ApplicationContext) this.getActivity().getApplicationContext();

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
			// Inflated without a parent, so the view is not attached here; the fragment manager
			// adds the returned view.
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_statistics_light, null);
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A missing argument bundle throws here, while a bundle without this key yields 0.
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		session = appContext.accountStore.getSession(moduleId);

		// Views are looked up through the activity rather than this fragment's view, so these ids
		// must be unique in the activity's layout. Both views stay hidden until the first load
		// finishes.
		statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		statisticsCard.setVisibility(View.GONE);

		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		// load statistics
		loadTask = new StatisticsLoadTask();
		// Started only after the view exists, because onPreExecute looks up the progress bar
		// through getView().
		loadTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		// set menu icon color
		try {
			MenuItem item = menu.findItem(R.id.menu_refresh);
			// A white contrast colour for the action bar background picks the white icon. A
			// malformed colour string makes parseColor throw; that is logged, and the icon from
			// the menu XML is kept.
			if (ColorHelper.getContrastColor(Color.parseColor(appContext.config.theme.ActionBarBgColor)) == Color.WHITE) {
				item.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				item.setIcon(R.drawable.ic_refresh_black_24dp);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A tap while a load is still running is ignored; a new task starts only when there is
			// none or the last one has finished.
			if (loadTask == null || loadTask.status == BaseAsyncTask.Status.FINISHED) {
				loadTask = new StatisticsLoadTask();
				loadTask.execute();
			}
			break;
		}
		// Returns the superclass result, so this method does not report the refresh item as
		// consumed.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads for request code 111 whatever the resultCode is, and skips the running-task
		// check used by the refresh item.
		if (requestCode == 111) {
			loadTask = new StatisticsLoadTask();
			loadTask.execute();
		}
	}

	/**
	 * Hides the progress bar when its fade-out ends, so it stays hidden after the animation
	 * instead of returning to full view.
	 */
	final class ProgressHideListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	private final class StatisticsLoadTask extends BaseAsyncTask {
		@Override
		protected final Object doInBackground() {
			return fetchStatistics();
		}
		
		/**
		 * Opens the session first if it has no API key yet. Any exception leaves the result null,
		 * which onPostExecute treats the same as a failed request.
		 */
		private AccountStore.ApiResult<ForumStatistics> fetchStatistics() {
			AccountStore.ApiResult<ForumStatistics> result;
			try {
				if (session.apiKey == null) {
					appContext.accountStore.initSession(moduleId);
				}
				result = appContext.accountStore.getStatistics(moduleId);
			} catch (Exception ex) {
				result = null;
				ErrorLogger.log(ex);
			}

			return result;
		}
		
		@Override
		protected final void onPreExecute() {
			try {
				// If getView() is null the exception is caught and logged, and the load goes on
				// without a progress bar.
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				progressBar.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected final void onPostExecute(Object r) {
			// The cast holds because doInBackground only returns fetchStatistics' result or null.
			AccountStore.ApiResult<ForumStatistics> result = (AccountStore.ApiResult<ForumStatistics>) r;

			// The fragment may have been detached while the load ran; getString and the views
			// would no longer be usable.
			if (!isAdded())
				return;
			if (result == null || !result.success || result.data == null) {
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				// A toast appears only for a failed result with a non-empty message; a null result
				// just shows the empty view.
				if (result != null && result.message != null && result.message.length() > 0)
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG)
							.show();
			} else {
				// Uses the default locale's pattern, which groups digits; in an English locale
				// 12345 becomes "12,345".
				DecimalFormat formatter =  new DecimalFormat();

				// Rows are added in a fixed order, and each null statistic is skipped without
				// leaving a gap.
				List<ProfileRow> rows = new ArrayList<ProfileRow>();
				if (result.data.totalThreads != null) {
					ProfileRow row = new ProfileRow();
					row.label = getString(R.string.total_threads);
					row.value = formatter.format(result.data.totalThreads);

					rows.add(row);
				}
				
				if (result.data.totalPosts != null) {
					ProfileRow row = new ProfileRow();
					row.label = getString(R.string.total_posts);
					row.value = formatter.format(result.data.totalPosts);
					rows.add(row);
				}
				
				if (result.data.totalMembers != null) {
					ProfileRow row = new ProfileRow();
					row.label = getString(R.string.total_members);
					row.value = formatter.format(result.data.totalMembers);
					rows.add(row);
				}
				
				if (result.data.activeMembers != null) {
					ProfileRow row = new ProfileRow();
					row.label = getString(R.string.active_members);
					row.value = formatter.format(result.data.activeMembers);
					rows.add(row);
				}
				
				if (result.data.totalOnline != null) {
					ProfileRow row = new ProfileRow();
					row.label = getString(R.string.total_online);
					row.value = formatter.format(result.data.totalOnline);
					rows.add(row);
				}
				
				if (result.data.guestOnline != null) {
					ProfileRow row = new ProfileRow();
					row.label = getString(R.string.guest_online);
					row.value = formatter.format(result.data.guestOnline);
					rows.add(row);
				}
				
				// When all six statistics are null there are no rows, and the empty view is shown
				// just as for a failure.
				if (rows.size() > 0) {
					final StatisticsCard sCard = new StatisticsCard(appContext);
					sCard.statistics = rows;
					sCard.init();
					// The first successful load sets the card; later loads replace it in the same
					// view.
					if (statisticsCard.getCard() == null) {
						statisticsCard.setCard(sCard);
					} else {
						statisticsCard.replaceCard(sCard);
					}

					statisticsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			}

			// Runs on both the success and the failure path, so the progress bar always fades out
			// once the fragment is still added.
			try {
				if (getView() != null) {
					ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					anim.setAnimationListener(new ProgressHideListener(progressBar));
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
	 * The statistics list must be assigned before init(), because initChildren iterates it.
	 */
	public final class StatisticsCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {
		List<ProfileRow> statistics;
		private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> cards;

		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
			final StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
			header.setTitle(getString(R.string.statistics));
			return header;
		}

		@Override
		protected final void initCard() {
			setShadow(false);
		}

		@Override
		protected final List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
			// Each profile row becomes a list object with the same list icon; the list is rebuilt
			// on every call.
			cards = new ArrayList<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject>();
			for (final ProfileRow s : statistics) {
				final StatisticsRowCard row = new StatisticsRowCard(this);
				row.label = s.label;
				row.value = s.value;
				row.iconRes = R.drawable.ic_view_list_grey600_18dp;
				cards.add(row);
			}
			return cards;
		}

		@Override
		public final View setupChildView(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject row,
				View view) {
			TextView text1 = (TextView) view.findViewById(R.id.row_label);
			TextView text2 = (TextView) view.findViewById(R.id.row_value);

			ImageView img = (ImageView) view.findViewById(R.id.icon);

			StatisticsRowCard sRow = (StatisticsRowCard) row;

			text1.setText(sRow.label);
			// Values longer than 20 characters are cut to 19 plus "..."; a 25-character value is
			// shown as 22 characters.
			if (sRow.value.length() > 20) {
				text2.setText(sRow.value.substring(0, 19) + "...");
			} else {
				text2.setText(sRow.value);
			}
			img.setImageResource(sRow.iconRes);
			// Tints the icon with a partly transparent light blue (alpha 200 of 255).
			img.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		@Override
		public final int getChildLayoutId() {
			if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		public final class StatisticsHeaderCard extends
				it.gmariotti.cardslib.library.internal.CardHeader {
			public String iconUrl;

			public StatisticsHeaderCard(Context context) {
				super(context,
						R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public final void setupInnerViewElements(View view) {
				if (view == null)
					return;

				SimpleDraweeView icon = (SimpleDraweeView) view
						.findViewById(R.id.card_header_ico);

				if (icon != null) {
					// A null or empty URL hides the header icon instead of loading an image.
					if (TextUtils.isEmpty(iconUrl)) {
						icon.setVisibility(View.GONE);
					} else {
						try {
							Uri uri = Uri.parse(iconUrl);

							PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
									.setImageRequest(
											ImageRequestBuilder.newBuilderWithSource(uri)
													.build());
							builder.setTapToRetryEnabled(false);
							// Passing the old controller lets the drawee reuse it rather than
							// start from scratch.
							icon.setController(builder
									.setOldController(icon.getController()).build());
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}
				}

				TextView titleView = (TextView) view
						.findViewById(R.id.card_header_title);
				if (titleView != null) {
					titleView.setText(mTitle);
					// The header title colour follows the same DARK/light choice as the layouts.
					if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
						titleView.setTextColor(appContext.getResources()
								.getColor(R.color.theme_dark_title));
					} else {
						titleView.setTextColor(appContext.getResources()
								.getColor(R.color.theme_light_title));
					}
				}
			}
		}

		public final class StatisticsRowCard extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
			public String label;
			public String value;
			public int iconRes;

			public StatisticsRowCard(it.gmariotti.cardslib.library.internal.Card card) {
				super(card);

				// Tapping a row shows its full value in a long toast, which reveals values cut
				// short by setupChildView.
				setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
					@Override
					public void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject card) {
						StatisticsRowCard row = (StatisticsRowCard) card;
						Toast.makeText(appContext, row.value,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
}
