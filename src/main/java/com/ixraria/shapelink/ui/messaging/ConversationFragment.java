/*
 * Shows the message thread with one other user, whose id comes from the fragment arguments, and
 * lets the user send new messages into it. The user's own profile is fetched first, because its id
 * decides which side each message is drawn on, and only after that is the first page requested.
 * Pages are requested by offset: offset 0 is shown scrolled to the bottom, and each answer's
 * next_start is the offset of the next page, which is fetched when the list is scrolled to its
 * top. Sending a message, or a change to the notification_message preference while resumed,
 * restarts paging from offset 0. The loadOngoing and reloadPending flags keep page requests from
 * overlapping.
 */
package com.ixraria.shapelink.ui.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.account.GetProfileRequest;
import com.ixraria.shapelink.logic.request.messaging.GetConversation;
import com.ixraria.shapelink.logic.request.messaging.SendMessageRequest;
import com.ixraria.shapelink.ui.friends.CoachMessageUtils;
import com.ixraria.shapelink.ui.shared.ShapeLinkFragment;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.util.SpeechBalloon;
import com.ixraria.shapelink.ui.util.Utilities;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.twiik.twiikapp.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ConversationFragment extends ShapeLinkFragment {
    private ListView listView;
    private View mEmptyFiller;
    private ArrayAdapter<Model> adapter;
    private View headerLoading;
    private EditText newMessage;
    private View progress;
    private String myProfileImage = "";
    /**
     * Stays 0 until the profile answer arrives; each message's sender id is compared with it to
     * choose the row layout and to find the title.
     */
    private int myUserId = 0;
    private int userId = 0;
    /**
     * Offset of the next page to request. 0 means a first page, which also makes loadData replace
     * the list instead of adding to it; -1, stored when an answer has no next_start, means there
     * is no further page.
     */
    private int start = 0;

    /**
     * Set only while still empty, from the first page that holds a message not sent by this user.
     */
    private String title = "";
    private boolean hasMore = true;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Backing list shared with the adapter: it is changed in place and the adapter is then
     * notified, so it must not be replaced by another list object.
     */
    private List<Model> messageArrayList = new ArrayList<Model>();

    /**
     * True from the moment a page request is sent until the list has been laid out after the
     * answer, or until the request fails.
     */
    private boolean loadOngoing = false;
    /**
     * Set when reload is asked for during a load; the load's completion runs that reload.
     */
    private boolean reloadPending = false;

    /**
     * The other user's id is stored under the key userId, which getProfile reads back.
     */
    public static Fragment newInstance(int userId) {
        Bundle bundle = new Bundle();
        bundle.putInt("userId", userId);
        ConversationFragment fragment = new ConversationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_fragment, container, false);
        newMessage = (EditText) view.findViewById(R.id.newMessage);
        progress = view.findViewById(R.id.progress);
        // The spinner shows and the list stays hidden until the first page arrives; the success
        // handler in loadData swaps them.
        progress.setVisibility(View.VISIBLE);
        mEmptyFiller = view.findViewById(R.id.conversation_fragment_empty_text);
        TextView sendButton = (TextView) view.findViewById(R.id.sendMessageButton);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setVisibility(View.GONE);
        adapter = new ConversationAdapter(getActivity(), R.layout.messaging_message_item, messageArrayList);
        listView.setAdapter(adapter);
        // The loading header stays above the first row while more pages may exist; it is removed
        // when next_start is missing and added back by reload.
        headerLoading = inflater.inflate(R.layout.refreshable_list_fragment_loading_footer, listView, false);
        listView.addHeaderView(headerLoading);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Asks for the next page once scrolling stops with one of the first five positions
                // visible, the header counting as position 0; for example, first visible position
                // 3 triggers it and 5 does not.
                if (scrollState == SCROLL_STATE_IDLE && listView.getFirstVisiblePosition() <= 4) {
                    if (hasMore) {
                        loadData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is taken and the field cleared at once; only exactly empty text is
                // dropped, so text made of spaces is still sent.
                final String message = newMessage.getText().toString();
                newMessage.setText("");
                if (message.equals("")) {
                    return;
                }
                // On success the thread reloads from offset 0, so the sent message appears at its
                // place in time order.
                getShapeLinkManager().loadOnce(new SendMessageRequest(userId, "", message), new ToastingModelListener(getActivity()) {
                    @Override
                    protected void onSuccess(Model model) {
                        reload();
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        // Not sent: the message is given back to the user to send again
                        newMessage.setText(message);
                        super.onRequestFailure(e);
                    }
                });
            }
        });
        getProfile();
        return view;
    }

    @Override
    public void onResume() {
        // The listener is active only between onResume and onPause; the field keeps it reachable
        // for unregistering, and SharedPreferences holds registered listeners only weakly.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("api", Context.MODE_PRIVATE);
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("notification_message")) {
                    reload();
                }
            }
        };
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
        super.onResume();
    }

    /**
     * Restarts paging from offset 0, so the next answer replaces the list, and restores the
     * loading header if the last page had removed it.
     */
    private void reload() {
        if (loadOngoing) {
            // The page being loaded would overwrite the paging: reload once it has come
            reloadPending = true;
            return;
        }
        start = 0;
        hasMore = true;
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(headerLoading);
        }
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("api", Context.MODE_PRIVATE);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Requests the page at the current offset and, on success, merges it into the list, sorts by
     * time and sets the scroll position. A call made while another page is loading is dropped.
     */
    private void loadData() {
        if (loadOngoing) {
            return;
        }
        loadOngoing = true;
        // Chosen before the request: a first page, or a list that is still empty, jumps to the
        // last row; any other page keeps the view where it was.
        final boolean scrollToBottom = adapter.isEmpty() || start == 0;
        GetConversation getConversation = new GetConversation(userId, start);
        // Always expired, so every call goes to the server instead of reusing a cached page.
        getConversation.setExpire(DurationInMillis.ALWAYS_EXPIRED);
        final boolean startWasZero = start == 0;
        getShapeLinkManager().load(getConversation,
                new ToastingModelListener(getActivity()) {
                    @Override
                    protected void onSuccess(Model model) {
                        List<Model> modelList = model.getModelList("messages");
                        progress.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // Only a page from offset 0 passes its first message to markRead.
                        if (startWasZero && !modelList.isEmpty()) {
                            CoachMessageUtils.markRead(modelList.get(0), getContext(), userId);
                        }
                        // The row at index 0 before the merge; after layout it is found again so
                        // that it keeps its screen position when rows are added above it.
                        final Model topItem;
                        if (messageArrayList.isEmpty()) {
                            topItem = null;
                        } else {
                            topItem = messageArrayList.get(0);
                        }

                        // Because start cannot change while a load is running, this matches
                        // startWasZero: a page from offset 0 replaces the list, and any later page
                        // is added to it.
                        if (start == 0) {
                            messageArrayList.clear();
                        }
                        // A missing next_start becomes -1, which ends paging: hasMore turns false,
                        // so the scroll trigger stops, and the header is removed.
                        start = model.getInt("next_start", -1);
                        if (start == -1) {
                            hasMore = false;
                            listView.removeHeaderView(headerLoading);
                        }
                        // Each message not sent by this user overwrites the title, so the last
                        // such message in the page decides it; a null or empty name falls back to
                        // the username.
                        if (title.equals("")) {
                            for (Model message : modelList) {
                                Model sender = message.getModel("sender");
                                if (!sender.getInt("id").equals(myUserId)) {
                                    String name = sender.getString("name");
                                    if (name == null || "".equals(name)) {
                                        name = sender.getString("username");
                                    }
                                    title = name;
                                }
                            }
                        }
                        for (Model message : modelList) {
                            // Skips messages already in the list, going by Model equality, so
                            // pages that overlap do not show a message twice.
                            if (!messageArrayList.contains(message)) {
                                messageArrayList.add(message);
                            }
                        }
                        // Sorts oldest first by the yyyy-MM-dd HH:mm:ss timestamp, which makes the
                        // newest message the last row; a timestamp in any other format makes parse
                        // throw.
                        Collections.sort(messageArrayList, new Comparator<Model>() {
                            @Override
                            public int compare(Model lhs, Model rhs) {
                                String lhsDateString = lhs.getString("timestamp");
                                String rhsDateString = rhs.getString("timestamp");
                                DateTime lhsDate = DateTime.parse(lhsDateString, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                                DateTime rhsDate = DateTime.parse(rhsDateString, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                                return lhsDate.compareTo(rhsDate);
                            }
                        });
                        // Pixel offset of the first visible row from the list's top padding, read
                        // before notifyDataSetChanged; for example, a row scrolled 30 px above the
                        // padding gives -30.
                        View topChild = listView.getChildAt(0);
                        final int topOfTop = topChild == null ? 0 : topChild.getTop() - listView.getPaddingTop();

                        adapter.notifyDataSetChanged();

                        // Posted so that it runs after the list has laid out the new data and the
                        // selection calls see the new row count.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared only after layout, so scroll events caused by the data
                                // change cannot start another load before the position is set.
                                loadOngoing = false;
                                if (reloadPending) {
                                    reloadPending = false;
                                    // The pending reload starts before the scroll below, so its
                                    // request is already running while this answer's position is
                                    // applied.
                                    reload();
                                }
                                if (scrollToBottom) {
                                    listView.setSelection(listView.getCount() - 1);
                                } else {
                                    for (int i = 0; i < messageArrayList.size(); i++) {
                                        if (messageArrayList.get(i) == topItem) {
                                            // The old top item is found by identity, and its row
                                            // is its index plus the header count: with 20 rows
                                            // added above it and one header it lands at row 21, at
                                            // the same pixel offset as before.
                                            listView.setSelectionFromTop(i + listView.getHeaderViewsCount(), topOfTop);
                                            return;
                                        }
                                    }
                                }
                            }
                        });
                        if (messageArrayList.isEmpty()) {
                            mEmptyFiller.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyFiller.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        // Clearing the flag lets the next scroll or reload try again; the spinner
                        // and the list keep their visibility.
                        loadOngoing = false;
                        super.onRequestFailure(e);
                    }
                });

    }

    /**
     * The first page is requested only from the profile's success handler, so myUserId is set
     * before the list becomes visible.
     */
    private void getProfile() {
        userId = getArguments().getInt("userId");
        getShapeLinkManager().loadOnce(new GetProfileRequest(), new ToastingModelListener(getActivity()) {
            @Override
            public void onSuccess(Model model) {
                Model user = model.getModel("user");
                myProfileImage = user.getString("image");
                myUserId = user.getInt("id");
                loadData();
            }
        });
    }

    /**
     * Each row holds both an outgoing and an incoming set of views. getView shows one set and
     * hides the other, and sets every visibility because rows are recycled.
     */
    private class ConversationAdapter extends ArrayAdapter<Model> {

        private final Context context;

        public ConversationAdapter(Context context, int resource, List<Model> objects) {
            super(context, resource, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Model item = adapter.getItem(position);

            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.messaging_message_item, parent, false);
            }

            TextView messageTextTo = (TextView) view.findViewById(R.id.messageText);
            TextView messageTextFrom = (TextView) view.findViewById(R.id.messageText2);
            final ImageView myProfileImageView = (ImageView) view.findViewById(R.id.myProfileImage);
            final ImageView userProfileImage = (ImageView) view.findViewById(R.id.userProfileImage);
            TextView dateTextTo = (TextView) view.findViewById(R.id.dateText);
            TextView dateTextFrom = (TextView) view.findViewById(R.id.dateText2);
            SpeechBalloon speechBalloonTo = (SpeechBalloon) view.findViewById(R.id.speechBalloon);
            SpeechBalloon speechBalloonFrom = (SpeechBalloon) view.findViewById(R.id.speechBalloon2);

            String dateTimeString = item.getString("timestamp");
            // Parsed with the same pattern as the sort and shown as day of month, weekday and
            // time, for example 05 Tue 14:07 in an English locale.
            DateTime date = DateTime.parse(dateTimeString, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));

            dateTextTo.setText(date.toString("dd EEE HH:mm"));
            dateTextFrom.setText(date.toString("dd EEE HH:mm"));

            ImageView profileImage;
            String image;

            Model sender = item.getModel("sender");
            String messageText = item.getString("message");
            final String subject = item.getString("subject");
            Spanned text = null;
            // A non-empty subject is put before the text in bold, on its own line; both parts are
            // read as HTML, so markup in them is rendered.
            if (subject != null && !subject.equals("")) {
                text = Html.fromHtml("<b>" + subject + "</b><br/>" + messageText);
            } else {
                text = Html.fromHtml(messageText);
            }

            // getInt yields an Integer that is unboxed against myUserId. Messages from this user
            // get the To views and the user's own image; all others get the From views and the
            // sender's image.
            if (sender.getInt("id") == myUserId) {
                messageTextTo.setText(text);
                image = myProfileImage;
                profileImage = myProfileImageView;
                userProfileImage.setVisibility(View.GONE);
                myProfileImageView.setVisibility(View.VISIBLE);
                speechBalloonFrom.setVisibility(View.GONE);
                speechBalloonTo.setVisibility(View.VISIBLE);
                dateTextTo.setVisibility(View.VISIBLE);
                dateTextFrom.setVisibility(View.GONE);
            } else {
                messageTextFrom.setText(text);
                image = sender.getString("image");
                profileImage = userProfileImage;
                myProfileImageView.setVisibility(View.GONE);
                userProfileImage.setVisibility(View.VISIBLE);
                speechBalloonFrom.setVisibility(View.VISIBLE);
                speechBalloonTo.setVisibility(View.GONE);
                dateTextTo.setVisibility(View.GONE);
                dateTextFrom.setVisibility(View.VISIBLE);
            }
            // Loads the avatar at 100 by 100 pixels, center-cropped and made round. The key
            // returns the image URL, so Picasso caches this round version separately from other
            // transforms of the same source.
            Utilities.instance().niceLoad(getActivity(), image)
                    .resize(100, 100)
                    .centerCrop()
                    .transform(new Transformation() {
                        @Override
                        public Bitmap transform(Bitmap source) {
                            return Utilities.transformToCircle(source);
                        }

                        @Override
                        public final String key() {
                            return image;
                        }
                    })
                    .into(profileImage);
            return view;
        }
    }
}
