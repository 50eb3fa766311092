/*
 * Shows the installed apps in a RecyclerView through an AppListAdapter backed by the
 * AppInfoManager singleton, and lets the user uninstall one. The sort mode passed to newInstance
 * picks the adapter's sort order on every resume and also picks the analytics label sent on
 * uninstall. Tapping an app opens a detail dialog. Confirming it stores the package in
 * pendingPackage and starts the system uninstall screen for a result. onActivityResult then
 * reports that package to UninstallTracker as uninstalled or canceled. The adapter is paused in
 * onPause and released in onDestroyView.
 */
package com.rendatra.security.ui.fgm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendatra.security.antivirus.R;
import com.rendatra.security.app.db.mod.app.AppInfoManager;
import com.rendatra.security.app.db.mod.app.UninstallTracker;
import com.rendatra.security.event.RefreshEvent;
import com.rendatra.security.ui.adp.AppListAdapter;
import com.rendatra.usfn.DensityUtils;
import com.rendatra.usfn.log.AppLogger;
import com.rendatra.usfn.stats.AppUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * description查看app信息fragment
 */
public class AppListFragment extends Fragment {
    /**
     * Request code that ties the uninstall result in onActivityResult back to uninstallApp; it is
     * static, so every instance of this fragment shares it.
     */
    public static int uninstallRequestCode = 1;

    private RecyclerView appList;
    private AppInfoManager appInfoManager;
    private AppListAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Read from the arguments in onCreate and used by uninstallApp and applySortMode. If there are
     * no arguments it stays 0, which falls to the default branch in both switches: string bg for
     * the event and sort order 3 for the adapter.
     */
    private int sortMode;
    /**
     * Package of the last uninstall the user confirmed; it is null until a confirmation happens.
     * It is kept in the saved instance state, so a fragment recreated while the uninstall screen
     * is open still knows which package the result is for.
     */
    private String pendingPackage;

    /**
     * Puts the sort mode in the arguments bundle rather than a field, because the framework keeps
     * arguments when it recreates the fragment.
     */
    public static AppListFragment newInstance(int sortMode) {
        AppListFragment fragment = new AppListFragment();
        Bundle arg = new Bundle();
        arg.putInt("sort_mode", sortMode);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so it exists before onCreateView builds the adapter around it.
        appInfoManager = AppInfoManager.getInstance(getActivity().getApplication());
        if (getArguments() != null) {
            // A bundle that lacks the key gives 3.
            sortMode = getArguments().getInt("sort_mode", 3);
        }
        if (savedInstanceState != null) {
            pendingPackage = savedInstanceState.getString("pending_package");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pending_package", pendingPackage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Start time for the cost that is logged at the end of this method.
        long t = System.currentTimeMillis();
        View v = inflater.inflate(R.layout.d9, container, false);
        appList = v.findViewById(R.id.nr);
        appList.setLayoutManager(new LinearLayoutManager(getContext()));
        appList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the last adapter position gets a 60dp bottom gap; every other row gets 0,
                // so the end of the list can scroll clear of the bottom edge.
                outRect.bottom = (parent.getChildAdapterPosition(view) == (parent.getAdapter().getItemCount() - 1) ? DensityUtils.dp2px(getContext(), 60.0F) : 0);
            }
        });
        // The adapter outlives the view, so when the view is recreated on the same fragment
        // instance the existing adapter is attached again instead of a new one.
        if (adapter == null) {
            adapter = new AppListAdapter(appInfoManager, getContext(), AppListAdapter.TYPE_USER_APPS);
        }
        appList.setAdapter(adapter);
        // The list starts hidden; the refresh callback below fades it in.
        appList.setVisibility(View.GONE);
        adapter.setOnRefreshListener(new AppListAdapter.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The progress bar fades out and the list fades in. progressBar is assigned further
                // down, but this callback only runs after onCreateView has returned.
                setViewsVisible(progressBar, appList, true, true);
                EventBus.getDefault().post(new RefreshEvent());
            }
        });
        adapter.setOnAppClickListener(new AppListAdapter.OnAppClickListener() {
            @Override
            public void onAppClick(AppInfoManager.AppInfo app) {
                // buildUninstallDialog dereferences getActivity(), so no dialog is built when the
                // fragment is detached or the activity is finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    AlertDialog dialog = buildUninstallDialog(app);
                    dialog.show();
                }
            }
        });

        progressBar = v.findViewById(R.id.n2);

        AppLogger.log("xxx", "AIFragment onCreateView -- thread current id" + Thread.currentThread().getName() + " cost = " + (System.currentTimeMillis() - t));
        return v;
    }

    /**
     * Fills the uninstall dialog with the app's icon, label, version, used time, install time and
     * package name. Confirm records the package and starts the uninstall; cancel only closes the
     * dialog.
     */
    private AlertDialog buildUninstallDialog(final AppInfoManager.AppInfo appInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the dialog supplies its own container through setView.
        final View view = inflater.inflate(R.layout.ch, null);
        ImageView appIcon = view.findViewById(R.id.b6);
        appIcon.setImageDrawable(appInfo.icon);
        TextView appName = view.findViewById(R.id.bh);
        appName.setText(appInfo.label);
        TextView appVersion = view.findViewById(R.id.bl);
        try {
            // The version comes from the live PackageManager, not from AppInfo. If the package has
            // disappeared since the list was built, the version text stays empty and the view with
            // id to is hidden.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(appInfo.info.packageName, 0);
            appVersion.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            view.findViewById(R.id.to).setVisibility(View.INVISIBLE);
        }
        TextView appRT = view.findViewById(R.id.bk);
        // Each of these lines is a resource label followed directly by the value through string
        // concatenation, with no separator added.
        appRT.setText(getResources().getString(R.string.be) + appInfo.usedTime);
        TextView appInstallIn = view.findViewById(R.id.b5);
        appInstallIn.setText(getResources().getString(R.string.bc) + appInfo.installTime);
        TextView packageName = view.findViewById(R.id.bi);
        packageName.setText(getResources().getString(R.string.bd) + appInfo.info.packageName);

        builder.setView(view);
        builder.setPositiveButton(R.string.d0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored before launching because the uninstall result Intent does not carry the
                // package name back to onActivityResult.
                pendingPackage = appInfo.info.packageName;
                uninstallApp(appInfo.info.packageName);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        return builder.create();
    }

    /**
     * The switch only picks the string used for the analytics event name: 1→bf, 2→bi, 3→bh,
     * anything else→bg. This mapping differs from the sort-order mapping in applySortMode.
     */
    public void uninstallApp(String pkgName) {
        int name;
        switch (sortMode) {
            case 1:
                name = R.string.bf;
                break;
            case 2:
                name = R.string.bi;
                break;
            case 3:
                name = R.string.bh;
                break;
            default:
                name = R.string.bg;
        }
        // getString returns the localized text, so the event name depends on the device language.
        AppUtils.logEvent("app_info_dialog"+getString(name));
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.setData(Uri.parse("package:" + pkgName));
        // EXTRA_RETURN_RESULT asks the system uninstaller to report a result code instead of
        // simply closing.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        // Started from the fragment rather than the activity, so the result is delivered to this
        // fragment's onActivityResult with uninstallRequestCode.
        startActivityForResult(intent, uninstallRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK counts as an uninstall, and both RESULT_CANCELED and RESULT_FIRST_USER count
        // as canceled. Any other result code is ignored, and pendingPackage is not cleared
        // afterwards.
        if (requestCode == uninstallRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                UninstallTracker.getInstance(getContext()).onUninstalled(pendingPackage);

            } else if (resultCode == Activity.RESULT_CANCELED) {
                UninstallTracker.getInstance(getContext()).onUninstallCanceled(pendingPackage);

            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                UninstallTracker.getInstance(getContext()).onUninstallCanceled(pendingPackage);
            }
        }
    }


    /**
     * The anim argument chooses which view ends up visible: true shows in and hides out, false
     * does the reverse. trans chooses whether the change is animated.
     */
    private void setViewsVisible(View out, View in, boolean anim, boolean trans) {
        setVisibleAnimated(out, !anim, trans);
        setVisibleAnimated(in, anim, trans);
    }

    /**
     * Hidden views become INVISIBLE, not GONE, so they keep their layout space. A list that
     * started as GONE becomes VISIBLE the first time it is shown here.
     */
    private void setVisibleAnimated(final View view, boolean visible, boolean animate) {
        if (!animate) {
            // Stops any running fade before setting visibility directly, so an animation that is
            // still playing does not keep drawing over the new state.
            view.clearAnimation();
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } else {
            Animation anim = AnimationUtils.loadAnimation(view.getContext(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out);
            if (visible) {
                // Fade-in needs the view visible from the start so the animation can be seen.
                view.setVisibility(View.VISIBLE);
            } else {
                // Fade-out leaves the view visible while it plays and hides it only when the
                // animation ends; hiding it first would skip the fade.
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            view.startAnimation(anim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sorting again on every resume re-applies the order after the user comes back to this
        // screen, for example from the uninstall activity.
        applySortMode();
    }

    private void applySortMode() {
        long t = System.currentTimeMillis();
        // map the fragment's sort mode to the adapter's sort order
        int sortBy;
        // Maps the fragment mode to the adapter order: 1→2, 2→1, 4→4, and everything else,
        // including 3 and 0, →3.
        switch (sortMode) {
            case 1:
                sortBy = AppListAdapter.SORT_BY_INSTALL_TIME;
                break;
            case 2:
                sortBy = AppListAdapter.SORT_BY_NAME;
                break;
            case 4:
                sortBy = AppListAdapter.SORT_BY_SIZE;
                break;
            default:
                sortBy = AppListAdapter.SORT_BY_USED_TIME;
        }
        adapter.sort(sortBy);
        AppLogger.log("xxx", "AIFragment onResume -- thread current id" + Thread.currentThread().getName() + " cost = " + (System.currentTimeMillis() - t));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            // Pairs the adapter with the fragment lifecycle: it is paused whenever the fragment
            // stops being in the foreground.
            adapter.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Released together with the view, although the adapter field itself is kept for a
            // later onCreateView.
            adapter.release();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
