/*
 * Lists the user's conversations in an endless, refreshable list and opens the thread with the
 * other user when a row is tapped. Pages come from GetInboxRequest by offset: createLoadable
 * resets the offset to 0 and delegates to loadMore, which requests from the current offset, and
 * the listener that unpacks each answer stores its next_start as the next offset. On resume the
 * user's profile is fetched and the list refreshed, and until onPause a preference listener
 * refreshes the list again whenever notification_message changes.
 */
package com.ixraria.shapelink.ui.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixraria.shapelink.logic.RequestAndListen;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.account.GetProfileRequest;
import com.ixraria.shapelink.logic.request.messaging.GetInboxRequest;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.util.ForwardListListener;
import com.ixraria.shapelink.ui.util.LatoLightTextView;
import com.ixraria.shapelink.ui.util.RefreshingEndlessListShapeLinkFragment;
import com.ixraria.shapelink.ui.util.Utilities;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.picasso.Transformation;

import java.util.List;

import me.twiik.twiikapp.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ConversationListFragment extends RefreshingEndlessListShapeLinkFragment {
    private ArrayAdapter<Model> conversationArrayAdapter;
    private String myProfileImage = "";
    private Integer myUserId;
    /**
     * Offset of the next inbox page. It becomes -1 after an answer with no next_start, which makes
     * loadMore return null instead of a request.
     */
    private int start;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    private RequestAndListen requestAndListen;

    public static Fragment newInstance() {
        return new ConversationListFragment();
    }

    @Override
    public void onResume() {
        getProfile();
        doRefresh();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("api", Context.MODE_PRIVATE);
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("notification_message")) {
                    doRefresh();
                }
            }
        };
        // Registered only while resumed; the field keeps the listener for onPause, and
        // SharedPreferences holds registered listeners only weakly.
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("api", Context.MODE_PRIVATE);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private void getProfile() {
        getShapeLinkManager().loadOnce(new GetProfileRequest(), new ToastingModelListener(getActivity()) {
            @Override
            public void onSuccess(Model model) {
                Model user = model.getModel("user");
                myProfileImage = user.getString("image");
                myUserId = user.getInt("id");
            }
        });
    }

    @Override
    protected View getEmptyView() {
        // A plain text view holding the No_conversations string.
        final LatoLightTextView textView = new LatoLightTextView(getContext());
        textView.setText(R.string.No_conversations);
        return textView;
    }

    @Override
    protected ArrayAdapter<Model> createAdapter(LayoutInflater inflater) {
        conversationArrayAdapter = new ConversationAdapter(getActivity(), R.layout.messaging_conversation_item);
        return conversationArrayAdapter;
    }

    @Override
    protected void onItemClicked(Model item) {
        openConversation(item);
    }

    /**
     * Passes the other user's id and name as the extras userId and userName; the name can be null
     * or empty here, since no fallback to the username is applied, unlike in the row.
     */
    private void openConversation(Model item) {
        Intent intent = new Intent(getActivity(), ConversationActivity.class);

        Model user = item.getModel("user");
        Integer userId = user.getInt("id");

        intent.putExtra("userId", userId);
        intent.putExtra("userName", user.getString("name"));
        startActivity(intent);
    }

    @Override
    protected RequestAndListen loadMore(final RequestListener<List<Model>> requestListener, final Model lastItem) {
        // -1 means the last answer had no next_start, so no further page is requested; lastItem is
        // not used, and paging goes by offset alone.
        if (start == -1) {
            return null;
        }
        // start is updated inside getList, as each answer is unpacked, so the next call to
        // loadMore requests the offset the server returned.
        requestAndListen = new RequestAndListen(new GetInboxRequest(start), new ForwardListListener(requestListener) {
            @Override
            protected List<Model> getList(Model mainModel) {
                List<Model> modelList = mainModel.getModelList("conversations");
                start = mainModel.getInt("next_start", -1);
                return modelList;
            }
        });
        return requestAndListen;
    }

    @Override
    protected RequestAndListen createLoadable(RequestListener<List<Model>> requestListener) {
        // A refresh restarts from offset 0, which also clears a -1 left by the previous last page,
        // so paging works again.
        start = 0;
        return loadMore(requestListener, null);
    }

    @Override
    protected boolean getSupportsLoadMore() {
        return true;
    }

    private class ConversationAdapter extends ArrayAdapter<Model> {
        private final Context context;

        public ConversationAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Model item = conversationArrayAdapter.getItem(position);

            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.messaging_conversation_item, parent, false);
            }

            TextView nameText = (TextView) view.findViewById(R.id.userName);
            ImageView profileImage = (ImageView) view.findViewById(R.id.profileImage);
            TextView lastMessage = (TextView) view.findViewById(R.id.lastMessage);
            TextView dateText = (TextView) view.findViewById(R.id.date);
            View unreadView = view.findViewById(R.id.unread);

            // A missing unread_messages counts as read; the marker is set both ways because rows
            // are recycled.
            if (item.getBoolean("unread_messages", false)) {
                unreadView.setVisibility(View.VISIBLE);
            } else {
                unreadView.setVisibility(View.GONE);
            }

            final Model user = item.getModel("user");
            String name = user.getString("name");
            // A null or empty name falls back to the username.
            if (name == null || name.equals("")) {
                name = user.getString("username");
            }
            nameText.setText(name);

            // Same round 100 by 100 avatar as in the thread view, with the image URL as the cache
            // key.
            Utilities.instance().niceLoad(getActivity(), user.getString("image"))
                    .resize(100, 100)
                    .centerCrop()
                    .transform(new Transformation() {
                        @Override
                        public Bitmap transform(Bitmap source) {
                            return Utilities.transformToCircle(source);
                        }

                        @Override
                        public final String key() {
                            return user.getString("image");
                        }
                    })
                    .into(profileImage);

            // Shows the last message's text and its time in the thread view's format, for example
            // 05 Tue 14:07 in an English locale; a timestamp not matching yyyy-MM-dd HH:mm:ss
            // makes parse throw.
            final Model lastMessageM = item.getModel("last_message");
            lastMessage.setText(lastMessageM.getString("message"));

            String dateTimeString = lastMessageM.getString("timestamp");

            DateTime date = DateTime.parse(dateTimeString, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
            dateText.setText(date.toString("dd EEE HH:mm"));

            return view;
        }
    }
}
