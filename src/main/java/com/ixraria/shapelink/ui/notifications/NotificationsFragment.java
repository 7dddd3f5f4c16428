/*
 * Fills an endless list with the user's notifications, one text row each, fetched page by page
 * with GetNotificationsRequest. The field start holds the offset of the next page: createLoadable
 * resets it to 0, each result sets it from "next_start", and -1 means no more pages. A tap sends a
 * mark-read request without waiting for its result and relaunches the app's launch activity with
 * the notification's path and id as extras.
 */
package com.ixraria.shapelink.ui.notifications;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixraria.shapelink.logic.RequestAndListen;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.notifications.GetNotificationsRequest;
import com.ixraria.shapelink.logic.request.notifications.MarkNotificationReadRequest;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.util.EndlessListShapeLinkFragment;
import com.ixraria.shapelink.ui.util.ForwardListListener;
import com.ixraria.shapelink.ui.util.LatoLightTextView;
import com.ixraria.shapelink.ui.util.Utilities;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

import me.twiik.twiikapp.R;

/** The user's notifications; a tap marks one read and opens its path, as its push notification would. */
public class NotificationsFragment extends EndlessListShapeLinkFragment {
    /**
     * Offset for the next page request; -1 once a result comes back without next_start.
     */
    private int start;

    public static Fragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    protected View getEmptyView() {
        LatoLightTextView textView = new LatoLightTextView(getContext());
        textView.setText(R.string.No_notifications);
        return textView;
    }

    @Override
    protected boolean getSupportsLoadMore() {
        return true;
    }

    @Override
    protected ArrayAdapter<Model> createAdapter(LayoutInflater inflater) {
        return new ArrayAdapter<Model>(getActivity(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // The stock row layout's text is replaced by the notification's "text" field.
                view.setText(getItem(position).getString("text"));
                return view;
            }
        };
    }

    @Override
    protected void onItemClicked(Model item) {
        // The success callback is empty, since nothing waits on the result; a failure only shows a
        // toast.
        getShapeLinkManager().execute(new MarkNotificationReadRequest(item.getString("id")), new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model model) {
            }
        });
        // The launch intent of this app's own package, so the tap restarts the app's entry screen.
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        intent.putExtra(Utilities.FROM_NOTIFICATION, true);
        intent.putExtra(Utilities.PATH, item.getString("path"));
        intent.putExtra(Utilities.ID, item.getString("id"));
        startActivity(intent);
    }

    @Override
    protected RequestAndListen createLoadable(RequestListener<List<Model>> listener) {
        // A fresh load always starts from the first page, even after paging ended at -1.
        start = 0;
        return loadMore(listener, null);
    }

    @Override
    protected RequestAndListen loadMore(RequestListener<List<Model>> listener, Model lastItem) {
        // No request is made once the last page has been reached.
        if (start == -1) {
            return null;
        }
        return new RequestAndListen(new GetNotificationsRequest(start), new ForwardListListener(listener) {
            @Override
            protected List<Model> getList(Model result) {
                // Read before the list is handed on, so the next loadMore already uses the new
                // offset. For example, next_start 20 makes the following request
                // GetNotificationsRequest(20), and a result without it stops paging.
                start = result.getInt("next_start", -1);
                return result.getModelList("notifications");
            }
        });
    }
}
