package com.mt.app.spaces.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mt.app.spaces.Const;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.widgets.AvatarView;
import com.mt.app.spaces.widgets.RoundCountView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

public class ActionBarFragment extends Fragment {

	private Drawable mAvatarIcon;
	public static final int JOURNAL = 1;
	public static final int LENTA = 2;
	public static final int MAIL = 3;
	private AvatarView mAvaImageView;
	/**
	 * Converted from dp once, when the class loads, so both sizes follow the display density.
	 */
	private static final int AVATAR_DIMENSION = Toolkit.dpToPx(32);
	private static final int COUNTER_RADIUS = Toolkit.dpToPx(9);

	private RoundCountView mJournalCounter;
	private RoundCountView mLentaCounter;
	private RoundCountView mMailCounter;

	int customLayout;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey("layout"))
			customLayout = getArguments().getInt("layout");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_action_bar, container,
				false);
		mJournalCounter = (RoundCountView) v.findViewById(R.id.journal_count);
		mJournalCounter.setRadius(COUNTER_RADIUS);

		mLentaCounter = (RoundCountView) v.findViewById(R.id.lenta_count);
		mLentaCounter.setRadius(COUNTER_RADIUS);

		mMailCounter = (RoundCountView) v.findViewById(R.id.mail_count);
		mMailCounter.setRadius(COUNTER_RADIUS);

		v.findViewById(R.id.menu_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainActivity toggles the sidebar through its web page. Other AppActivity screens
                // toggle the native side menu only if they use one. Any other screen ignores the
                // tap.
                if(SpacesApp.getInstance().getCurrentActivity() instanceof MainActivity)
                    ((MainActivity) SpacesApp.getInstance().getCurrentActivity()).evaluateJS(null, "SpacesApp.toggleSidebar();");
                else if(SpacesApp.getInstance().getCurrentActivity() instanceof AppActivity) {
                    AppActivity activity = (AppActivity) SpacesApp.getInstance().getCurrentActivity();

                    if(activity.isNeedSideMenu()) {
                        activity.switchSideMenu();
                    }
                }
            }
        });
		v.findViewById(R.id.menu_lenta).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				redirectOnClick(clicked, Const.getDomain() + "lenta/");
			}
		});
		v.findViewById(R.id.menu_journal).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View clicked) {
						redirectOnClick(clicked, Const.getDomain()
								+ "journal/?Ext=1&F=0&S=2");
					}
				});
		v.findViewById(R.id.menu_mail).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View clicked) {
                        closeMenu();
                        // If the contacts screen is already in front, refresh its list instead of
                        // stacking a second copy.
                        if (SpacesApp.getInstance().getCurrentActivity() instanceof ContactsActivity) {
                            ((ContactsActivity) SpacesApp.getInstance().getCurrentActivity()).updateList((byte) 0);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(SpacesApp.getInstance(), ContactsActivity.class);
                            // The start goes through the application context, which has no task of
                            // its own, so NEW_TASK is required.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            SpacesApp.getInstance().startActivity(intent);
                        }
					}
				});

		View avatarView = v.findViewById(R.id.menu_profile);
		mAvaImageView = (AvatarView) avatarView.findViewById(R.id.avatar);

		// The radius equals the full side length.
		mAvaImageView.setSquare((byte) 2);
		mAvaImageView.setWidth(AVATAR_DIMENSION);
		mAvaImageView.setHeight(AVATAR_DIMENSION);
		mAvaImageView.setRadius(AVATAR_DIMENSION);

		avatarView.setBackgroundResource(R.drawable.action_bar_state);
		// The placeholder icon is kept until the avatar bitmap arrives. A failed or cancelled load
		// leaves it in place.
		mAvatarIcon = getResources().getDrawable(R.drawable.ic_empava);

		// The decode size follows the view's measured size, with 512x512 as the upper bound when
		// it cannot be measured.
		SpacesApp
				.getInstance()
				.getImageAvatarLoader()
				.loadImage(
						SpacesApp.getInstance().getUserModel().getAvatar(),
						ImageSizeUtils.defineTargetSizeForView(new ImageViewAware(mAvaImageView), new ImageSize(512,512)),
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
                                mAvaImageView.setImageBitmap(loadedImage);
                                mAvatarIcon = new BitmapDrawable(SpacesApp.getInstance().getResources(), loadedImage);
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
		avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				redirectOnClick(clicked, Const.getDomain() + "mysite/");
			}
		});

		// The bar stays visible unless the caller passes action_bar_hidden=true.
		if (getArguments() != null
				&& getArguments().getBoolean("action_bar_hidden", false))
			v.setVisibility(View.GONE);

		return v;
	}
	
	/**
	 * Inside MainActivity the page loads through JavaScript. The url is placed inside a
	 * double-quoted JS string, and the call is skipped if SpacesApp.loadPage is undefined on the
	 * page. Elsewhere MainActivity is started with the url as a RESTORE_INTENT.
	 */
	private void redirectOnClick(View v, String url) {
        if(SpacesApp.getInstance().getCurrentActivity() instanceof MainActivity)
            ((MainActivity) SpacesApp.getInstance().getCurrentActivity()).evaluateJS(null, "SpacesApp.loadPage&&SpacesApp.loadPage(\"" + url + "\");");
        else {
            Bundle b = new Bundle();
            b.putString("url", url);
            b.putInt("type", MainActivity.RESTORE_INTENT);

            MainActivity.startMainActivity(SpacesApp.getInstance(), b);
        }
    }

	/**
	 * Must run after onCreateView, because the counters are null before then. Any type other than
	 * JOURNAL or LENTA updates the mail counter. A count of 0 hides the counter without changing
	 * its number; any other value sets the number and shows it.
	 */
	public void setCount(int type, int newCount) {
        RoundCountView current = null;

        switch (type) {
            case JOURNAL:
                current = mJournalCounter;
                break;
            case LENTA:
                current = mLentaCounter;
                break;
            default:
                current = mMailCounter;
                break;
        }

        if (newCount == 0) {
            if (current.getVisibility() == View.VISIBLE) {
                current.setVisibility(View.GONE);
            }
        } else {
            current.setCount(newCount);

            if (current.getVisibility() == View.GONE) {
                current.setVisibility(View.VISIBLE);
            }
        }
    }

    private void closeMenu() {
        if(SpacesApp.getInstance().getCurrentActivity() instanceof AppActivity) {
            AppActivity activity = (AppActivity) SpacesApp.getInstance().getCurrentActivity();

            if(activity.isNeedSideMenu()) {
                activity.closeSideMenu();
            }
        }
    }
}
