/*
 * Lists the app's screens in a RecyclerView and opens one on tap. The class names come from
 * getActivityClassNames in DashboardActivity. Each name becomes a ComponentName in the app
 * package, and that name serves two purposes: reading the screen's manifest label for its row, and
 * building the Intent that ActivityStarter launches. The overrides hide ads and the back action,
 * keep the action bar shown, and title the screen with the app name.
 */
package com.ixlerel.dev636428.app798604;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher screen: a dashboard of the app's screens, each titled by its manifest label. A tap
 * opens that screen.
 */
public class LauncherActivity extends DashboardActivity {

    @Override
    protected boolean shouldShowAds() {
        return false;
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean isBackEnabled() {
        return false;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new EntryAdapter(getActivityClassNames());
    }

    private ComponentName getComponent(String className) {
        // The class name is relative to the app package: with package "p" and class name "X", the
        // component is "p.X". Both the label lookup and the launch use it, so the two agree on the
        // same screen.
        return new ComponentName(this, getPackageName() + "." + className);
    }

    final class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryHolder> {
        private final String[] classNames;

        EntryAdapter(String[] classNames) {
            this.classNames = classNames;
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dashboard_entry, parent, false));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            // The title is the activity's label as loadLabel gives it. When the package manager
            // does not know the component, the row falls back to the raw class name rather than
            // failing.
            final PackageManager packageManager = getPackageManager();
            try {
                holder.title.setText(packageManager.getActivityInfo(getComponent(classNames[position]), 0)
                        .loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException ex) {
                holder.title.setText(classNames[position]);
            }
        }

        final class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView title;

            EntryHolder(View view) {
                super(view);
                // The inflated dashboard_entry layout must be a TextView itself, since the whole
                // view is cast and used as the title.
                title = (TextView) view;
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition gives NO_POSITION while the holder is detached or its item is
                // being removed. Such taps are ignored rather than indexing classNames with -1.
                final int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    ActivityStarter.start(LauncherActivity.this,
                            new Intent().setComponent(getComponent(classNames[position])));
                }
            }
        }
    }
}
