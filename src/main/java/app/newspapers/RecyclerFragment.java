/*
 * Base list fragment whose content area holds a RecyclerView and a message text, alongside a
 * progress bar. updateVisibility picks among list, message and progress from the adapter's item
 * count and whether the message text is empty. It runs again whenever the adapter reports
 * onChanged. The views exist only after onCreateView, so setRecyclerAdapter and showMessage must
 * be called after it. CursorRecyclerAdapter backs the item count with a cursor and closes each
 * cursor it replaces.
 */
package app.newspapers;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rssnews.Russia.R;

public abstract class RecyclerFragment extends BaseFragment {

    private RecyclerView recyclerView;

    private View contentView;

    private TextView messageView;

    private ProgressBar progressBar;

    /**
     * Subclasses may supply another layout, but it must contain the four ids looked up in
     * onCreateView.
     */
    protected int getLayoutId() {
        return R.layout.recycler_fragment;
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void showProgress() {
        // Does nothing before onCreateView has found the views.
        if (contentView != null && progressBar != null) {
            contentView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);

        contentView = rootView.findViewById(R.id.recycler_fragment__content);
        recyclerView = rootView.findViewById(R.id.recycler_fragment__recycler);
        messageView = rootView.findViewById(R.id.recycler_fragment__text__message);
        progressBar = rootView.findViewById(R.id.recycler_fragment__progress_bar);

        {// Setting up recycler view
            recyclerView.setLayoutManager(createLayoutManager());
        }

        return rootView;
    }

    public void setRecyclerAdapter(RecyclerView.Adapter<?> adapter) {
        {//Unregister old observer, if needed, and register new observer
            RecyclerView.Adapter oldAdapter = getRecyclerView().getAdapter();
            // Detaching the observer from the old adapter stops its changes from affecting the
            // visibility of a list it no longer fills.
            if (oldAdapter != null)
                //noinspection unchecked
                oldAdapter.unregisterAdapterDataObserver(dataObserver);

            if (adapter != null)
                //noinspection unchecked
                adapter.registerAdapterDataObserver(dataObserver);
        }

        getRecyclerView().setAdapter(adapter);
        // Applies the new adapter's state at once instead of waiting for its first change.
        updateVisibility();
    }

    public void showContent() {
        if (contentView != null && progressBar != null) {
            progressBar.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    protected void updateVisibility() {
        RecyclerView.Adapter adapter = getRecyclerView().getAdapter();
        // An adapter with items always shows the list.
        if (adapter != null && adapter.getItemCount() != 0) {
            showContent();
            messageView.setVisibility(View.GONE);
            getRecyclerView().setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(messageView.getText())) {
            showProgress();
        } else {
            showContent();
            getRecyclerView().setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only onChanged is handled, so visibility is recomputed on notifyDataSetChanged but not on
     * item-range notifications.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateVisibility();
        }
    };

    public void showMessage(int messageResId) {
        messageView.setText(messageResId);
        updateVisibility();
    }

    public static abstract class CursorRecyclerAdapter<T extends RecyclerView.ViewHolder>
            extends RecyclerView.Adapter<T> {
        private Cursor cursor;
        private final Context context;
        private final Handler reloadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        notifyDataSetChanged();
                        break;
                }
            }
        };

        public CursorRecyclerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // A null cursor counts as an empty list.
            return cursor == null ? 0 : cursor.getCount();
        }

        public synchronized void swapCursor(Cursor cursor) {
            // Passing the current cursor again does not close it; any other old cursor is closed,
            // so it must not be used after the swap.
            if (this.cursor != null && this.cursor != cursor)
                this.cursor.close();
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        public Context getContext() {
            return context;
        }

        public Cursor getCursor() {
            return cursor;
        }
    }
}
