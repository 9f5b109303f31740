/*
 * Shows who a packing list is shared with, lets the user add friends to the share and then pushes
 * new access rules. On start two background queries run on the local datastore, one for saved
 * Friends and one for the list's "allowed_users" relation. Each sets a flag and calls setFragment,
 * which builds the rows and suggestions only when both flags are set. usersFriends, keyed by a
 * user's toString, joins both sources, friendsInList holds the shown row keys and users holds whom
 * sharing grants access to. Removing a row animates it out and slides the rest into place.
 */
package com.norlavex.calleria;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calleria.packing.ExpListFragment;
import com.calleria.packing.PackItems;
import com.calleria.packing.PackList;
import com.norlavex.adapters.MyAutoCompleteTextView;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Users the share button grants read and write access to: it starts as the list's shared users
     * and grows as friends are picked.
     */
    List<ParseUser> users = new ArrayList<ParseUser>();
    /**
     * Every known person keyed by their user's toString, meaning saved friends plus a nameless
     * entry for each shared user who is no friend.
     */
    HashMap<String, Friends> usersFriends = new HashMap<String, Friends>();
    /**
     * Keys of every usersFriends entry, filled by populate_friends and turned into suggestions.
     */
    List<String> frinedsNames = new ArrayList<String>();
    /**
     * Keys of the shown rows in display order, which is the list FriendsAdapter is built over.
     */
    List<String> friendsInList = new ArrayList<String>();
    List<Friends> myFriendsList = new ArrayList<Friends>();
    MainCommunicator comm;
    ListView list;
    PackList packList;
    FriendsAdapter listAdapter;
    MyAutoCompleteTextView macTv;
    Button share;
    /**
     * Set by the two query callbacks, and setFragment waits until both are true.
     */
    boolean friendsLoaded = false;
    boolean sharedFriendsLoaded = false;

    /**
     * Both stay true while a remove animation runs, and they are cleared together with re-enabling
     * the list.
     */
    boolean mAnimating = false;
    boolean mSwiping = false;
    /**
     * Row tops recorded before a removal, keyed by row key, and read after layout to slide each
     * row from its old place.
     */
    HashMap<String, Integer> mItemIdTopMap = new HashMap<String, Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.friends_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement MainCommunicator, or this cast throws
        // ClassCastException.
        comm = (MainCommunicator) getActivity();

        // initialize must come first because setAutoComplete uses the view it finds. At this point
        // frinedsNames is empty, so setAutoComplete only attaches an empty adapter, and it runs
        // again from setFragment.
        initialize();
        getFriends();
        setAutoComplete();

        // packList must already be set. When offline the shared-users query never starts, so the
        // rows are never built and the dialog closes the fragment.
        if (!CalleRiaActions.isOnline(getActivity()))
            dialogNoConnection();
        else {
            ParseRelation<ParseUser> relations = packList.getRelation("allowed_users");
            ParseQuery<ParseUser> query = relations.getQuery();

            query.fromLocalDatastore();

            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> fetchedUsers, ParseException e) {
                    if (e == null) {
                        // Replaces the list with the query result, so sharing again re-grants
                        // access to every user already shared.
                        users = fetchedUsers;
                        for (ParseUser user : users) {
                            String userName = user.toString();
                            friendsInList.add(userName);
                            Log.d("TESTING", "adding user " + userName + " contains? " + usersFriends.containsKey(userName));
                            // A shared user who is no saved friend gets an entry with only email
                            // and user set. If the saved friend arrives later from getFriends it
                            // overwrites this entry, so the saved friend wins in either order.
                            if (!usersFriends.containsKey(userName)) {
                                Friends friend = new Friends();
                                friend.SetFriendEmail(user.getString("emailName"));
                                friend.setFriendUser(user);
                                // When this user object is the current user object, the entry is
                                // named with the "you" string instead of having no name.
                                if (user == ParseUser.getCurrentUser())
                                    friend.setFriendName(getString(R.string.you));

                                usersFriends.put(userName, friend);
                            }
                        }
                        // Whichever callback finishes second builds the view, because setFragment
                        // checks both flags.
                        sharedFriendsLoaded = true;
                        setFragment();
                        Log.i("TESTING", "users " + users.size());
                    } else {
                        Log.e("TESTING", "users is null");
                        dialogNoConnection();
                    }
                }
            });
        }

    }

    protected void dialogNoConnection() {
        new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.connection_error)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing OK pops the back stack, so the fragment closes instead of
                        // staying empty.
                        getFragmentManager().popBackStack();
                    }
                }).show();

    }

    /**
     * Finds views through the activity rather than this fragment's root, so the layout must
     * already be attached, as it is by onActivityCreated.
     */
    private void initialize() {
        list = (ListView) getActivity().findViewById(R.id.lvFriends);
        share = (Button) getActivity().findViewById(R.id.bShare);
        macTv = (MyAutoCompleteTextView) getActivity().findViewById(R.id.actvFindFriends);
        share.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Builds one ACL granting the current user and every user in users read and write access,
        // adds each user to the relation, then applies the ACL to the list and to each of its
        // items.
        if (v == share) {

            ParseACL groupACL = new ParseACL();
            groupACL.setReadAccess(ParseUser.getCurrentUser(), true);
            groupACL.setWriteAccess(ParseUser.getCurrentUser(), true);

            Log.d("TESTING", "users to add" + users.size());
            for (ParseUser user : users) {
                groupACL.setReadAccess(user, true);
                groupACL.setWriteAccess(user, true);

                ParseRelation<ParseObject> relation = packList.getRelation("allowed_users");
                relation.add(user);
            }
            Log.e("TESTING", "packlist " + packList);
            // The new ACL replaces the old one, so a user removed from the rows is left out of it.
            packList.setACL(groupACL);
            packList.setSharedList(true);
            // Pinning updates the local copy that the relation query reads, and saving sends the
            // list to the server.
            packList.pinInBackground();
            packList.saveInBackground();

            // The values of the map from getItems are copied into a list so all items save in one
            // batch call.
            List<PackItems> packItems = new ArrayList<PackItems>(packList.getItems().values());
            for (PackItems item : packItems) {
                item.setACL(groupACL);
            }
            PackItems.saveAllInBackground(packItems);


            // Closes the fragment at once, without waiting for the background saves.
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Loads saved friends from the local datastore and maps each one by its user's toString,
     * replacing any placeholder for the same user.
     */
    private void getFriends() {
        ParseQuery<Friends> friendsQuery = ParseQuery.getQuery("Friends");
        friendsQuery.fromLocalDatastore();
        friendsQuery.findInBackground(new FindCallback<Friends>() {
            @Override
            public void done(List<Friends> friends, ParseException e) {
                for (Friends friend : friends) {
                    usersFriends.put(friend.getFriendUser().toString(), friend);
                    Log.v("TESTING", "frined userName " + friend.getFriendUser() + " name " + friend.getFriendName());
                }
                friendsLoaded = true;
                setFragment();
            }
        });
    }

    /**
     * Both query callbacks call this, and only a call made after both flags are set does the work.
     */
    private void setFragment() {
        if (friendsLoaded && sharedFriendsLoaded) {
            populate_friends();
            setListAdapter();
            setAutoComplete();
        }

    }

    /**
     * Appends the entry for each collected key to myFriendsList, then sets a new adapter over that
     * same list.
     */
    private void setAutoComplete() {
        for (String name : frinedsNames) {
            myFriendsList.add(usersFriends.get(name));
        }
        macTv.setAdapter(new ACTVAdapter(myFriendsList));
        macTv.setOnItemClickListener(this);
    }


    /**
     * Collects every key in usersFriends, placeholders for shared users included, so those users
     * also appear as suggestions.
     */
    private void populate_friends() {

        for (Friends friend : usersFriends.values()) {
            frinedsNames.add(friend.getFriendUser().toString());
        }
    }

    private void setListAdapter() {
        listAdapter = new FriendsAdapter();
        list.setAdapter(listAdapter);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the Friends entry that ACTVAdapter.getView set on the suggestion row.
        Friends friend = (Friends) view.getTag();
        // A user already shown is not added again, so the rows and users stay one per user.
        if (friendsInList.contains(friend.getFriendUser().toString()))
            return;
        friendsInList.add(friend.getFriendUser().toString());
        // add to the ParseUser list
        users.add(friend.getFriendUser());
        // The adapter is built over friendsInList, so notifying shows the new row, and users now
        // includes whoever the share button will grant.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Suggestion adapter over myFriendsList, and names is the same list object passed to the
     * superclass.
     */
    class ACTVAdapter extends ArrayAdapter<Friends> {

        List<Friends> origNames;
        List<Friends> names = new ArrayList<Friends>();
        private ArrayFilter myFilter;

        public ACTVAdapter(List<Friends> names) {
            super(getActivity(), R.layout.friends_row, names);
            this.names = names;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.friends_row, parent, false);

            // Reads the entry back from usersFriends by key, so the row shows whatever entry the
            // map now holds for that user.
            String friendUserName = names.get(position).getFriendUser().toString();
            Friends friend = usersFriends.get(friendUserName);
            TextView tv = (TextView) convertView.findViewById(R.id.tvFriendRow);
            convertView.setTag(friend);
            // A shared user who is no friend has no name and shows the email, as in the list.
            tv.setText(friend.getFriendName() != null ? friend.getFriendName() : friend.getFriendEmail());
            return convertView;
        }

        @Override
        public Friends getItem(int index) {
            return names.get(index);
        }

        @Override
        public Filter getFilter() {
            if (myFilter == null)
                myFilter = new ArrayFilter();
            return myFilter;
        }

        @Override
        public String toString() {
            return "";
        }


        private class ArrayFilter extends Filter {
            @Override
            @SuppressLint("DefaultLocale")
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The full list is copied once on first filtering, so every later filter starts
                // from all suggestions even after publishResults has cleared the adapter.
                if (origNames == null)
                    origNames = new ArrayList<Friends>(myFriendsList);

                // A null or empty constraint returns every suggestion. Otherwise, for example,
                // "An" matches the name "anna", because both sides are lowercased.
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<Friends> resultsSuggestions = new ArrayList<Friends>();
                    for (int i = 0; i < origNames.size(); i++) {
                        // Case-insensitive prefix match on the name or the email; a shared user who
                        // is no friend has no name, and either may be missing.
                        String name = origNames.get(i).getFriendName();
                        String email = origNames.get(i).getFriendEmail();
                        if ((name != null && name.toLowerCase().startsWith(constraint.toString().toLowerCase())) ||
                                (email != null && email.toLowerCase().startsWith(constraint.toString().toLowerCase()))) {
                            resultsSuggestions.add(origNames.get(i));
                        }
                    }
                    results.values = resultsSuggestions;
                    results.count = resultsSuggestions.size();
                } else {
                    ArrayList<Friends> list = new ArrayList<Friends>(origNames);
                    results.values = list;
                    results.count = list.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, emptying the adapter and refilling it with the matches,
                // and it signals invalidation instead of a change when there are none.
                clear();
                ArrayList<Friends> newValues = (ArrayList<Friends>) results.values;
                if (newValues != null) {
                    for (int i = 0; i < newValues.size(); i++) {
                        add(newValues.get(i));
                    }
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            }
        }
    }

    /**
     * Row adapter over friendsInList, where each row shows a name, an email and a remove icon.
     */
    class FriendsAdapter extends ArrayAdapter<String> implements View.OnClickListener {

        public FriendsAdapter() {
            super(getActivity(), R.layout.friends_row, friendsInList);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every key in friendsInList must have an entry in usersFriends, or friend is null
            // below.
            String friendUserName = friendsInList.get(position);
            Log.v("TESTING", "friendUserName " + friendUserName);
            Friends friend = usersFriends.get(friendUserName);
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.friends_row, parent, false);

            TextView item = (TextView) convertView.findViewById(R.id.tvFriendRow);
            TextView email = (TextView) convertView.findViewById(R.id.tvFriendEmail);
            email.setVisibility(View.VISIBLE);
            ImageView removeFriend = (ImageView) convertView.findViewById(R.id.ibRemoveFriend);

            removeFriend.setOnClickListener(this);

            String name;

            // A friend shows its name above its email, and a nameless placeholder shows its email
            // in both views.
            if (friend.getFriendName() != null) {
                name = friend.getFriendName();
                email.setText(friend.getFriendEmail());
            } else {
                name = friend.getFriendEmail();
                email.setText(name);
            }
            item.setText(name);
            item.setOnClickListener(this);
            item.setTag(friend);
            // The row's tag is its key, which the remove animation reads to know what to delete.
            convertView.setTag(friendUserName);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ibRemoveFriend) {
                // Takes the icon's parent as the row, so the icon must sit directly in the row's
                // root view, the view that carries the key tag.
                View parent = (View) v.getParent();
                setRemoveAnimation(parent);
            }

        }

        /**
         * Drops the row key and its user, so the share button no longer grants that user access.
         */
        @Override
        public void remove(String name) {
            friendsInList.remove(name);
            Friends friend = usersFriends.get(name);
            users.remove(friend.getFriendUser());
            super.remove(name);

        }
    }


    /**
     * Fades the row and slides it right by its own width while the list is disabled, then resets
     * alpha and offset because list rows are reused.
     */
    private void setRemoveAnimation(final View view) {
        view.animate().setDuration(StaticData.DELETE_DURATION).alpha(0).translationX(view.getWidth()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mSwiping = true;
                mAnimating = true;
                list.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setAlpha(1);
                view.setTranslationX(0);
                String removeName = (String) view.getTag();
                int removePosition = friendsInList.indexOf(removeName);
                // If the removed row is the only or the last one, no row below it moves, so the
                // flags are cleared and the list is enabled here.
                if (friendsInList.size() == 1 || removePosition == friendsInList.size() - 1) {
                    mSwiping = false;
                    mAnimating = false;
                    list.setEnabled(true);
                }
                animateOtherViews(list, view);
            }

        });
    }

    /**
     * Records the top of every other visible row by key, removes the row from the adapter, then on
     * the next pre-draw slides each row from its old top to its new one.
     */
    private void animateOtherViews(final ListView listview, final View viewToRemove) {
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        String removeName = (String) viewToRemove.getTag();
        for (int i = 0; i < listview.getChildCount(); ++i) {
            View child = listview.getChildAt(i);
            int position = firstVisiblePosition + i;
            if (child != viewToRemove) {
                // Positions map to keys through friendsInList before removal, so this loop must
                // run before listAdapter.remove.
                mItemIdTopMap.put(friendsInList.get(position), child.getTop());
            }
        }
        final int removePosition = friendsInList.indexOf(removeName);
        CalleRiaActions.cancelStatusBarNotification(getActivity().getBaseContext(), removeName);
        listAdapter.remove(removeName);
        final ViewTreeObserver observer = listview.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // The listener removes itself, so it runs once, after the list has laid out the
                // remaining rows.
                observer.removeOnPreDrawListener(this);
                boolean firstAnimation = true;
                int firstVisiblePosition = listview.getFirstVisiblePosition();
                for (int i = 0; i < listview.getChildCount(); ++i) {
                    final View child = listview.getChildAt(i);
                    int position = firstVisiblePosition + i;
                    String itemId = friendsInList.get(position);
                    Integer startTop = mItemIdTopMap.get(itemId);
                    int top = child.getTop();


                    // With no rows left, or the last row removed, nothing slides into place, so
                    // the flags are cleared here.
                    if (friendsInList.size() == 0 || removePosition == friendsInList.size()) {
                        mSwiping = false;
                        mAnimating = false;
                        list.setEnabled(true);
                    }

                    // A row with no recorded top has just come into view, and is treated as coming
                    // from one row below, or above for the first child. For example, top 200,
                    // height 96 and divider 4 give startTop 300 when i > 0.
                    if (startTop == null) {
                        int childHeight = child.getHeight() + listview.getDividerHeight();
                        startTop = top + (i > 0 ? childHeight : -childHeight);
                    }
                    // delta is the old top minus the new one. A row that moved up one slot gets
                    // delta 100 in the example above, and moveView animates its Y translation from
                    // 100 to 0.
                    int delta = startTop - top;
                    if (delta != 0) {
                        final Runnable endAction;
                        // Only the first moving row carries the end action that clears the flags
                        // and re-enables the list, because all the moves share one duration.
                        if (firstAnimation) {
                            endAction = new Runnable() {
                                public void run() {
                                    mSwiping = false;
                                    mAnimating = false;
                                    list.setEnabled(true);
                                }

                            };
                            firstAnimation = false;
                        } else
                            endAction = null;
                        moveView(child, 0, 0, delta, 0, endAction);
                    }
                }
                // Cleared so the next removal starts with no stale tops.
                mItemIdTopMap.clear();
                // Returning true lets this frame draw.
                return true;
            }
        });
    }

    /**
     * Animates translation from (xFrom, yFrom) to (xTo, yTo). On Honeycomb and later it uses an
     * ObjectAnimator for each axis that changes, and before that a TranslateAnimation, which moves
     * only the drawing.
     */
    @SuppressLint("NewApi")
    private void moveView(final View view, final float xFrom, final float xTo, final float yFrom, final float yTo, Runnable endAction) {

        // A final copy is needed because endAction is reassigned below and so can't be captured by
        // the inner listener.
        final Runnable finalEndAction = endAction;

        if (isRuntimePostGingerbread()) {
            view.animate().setDuration(StaticData.MOVE_DURATION);

            if (xFrom != xTo) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, xFrom, xTo);
                anim.setDuration(StaticData.MOVE_DURATION);
                anim.start();

                setAnimatorEndAction(anim, endAction);
                // Cleared after the X animator takes the action, so a Y animator does not run it a
                // second time.
                endAction = null;
            }

            if (yFrom != yTo) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, yFrom, yTo);
                anim.setDuration(StaticData.MOVE_DURATION);
                anim.start();

                setAnimatorEndAction(anim, endAction);
            }
        } else {

            TranslateAnimation translator = new TranslateAnimation(xFrom, xTo, yFrom, yTo);
            translator.setDuration(StaticData.MOVE_DURATION);
            view.startAnimation(translator);
            if (endAction != null) {
                view.getAnimation().setAnimationListener(new ExpListFragment.AnimationListenerAdapter() {
                    public void onAnimationEnd(Animation animation) {
                        finalEndAction.run();
                    }
                });
            }
        }
    }

    @SuppressLint("NewApi")
    private void setAnimatorEndAction(Animator animator, final Runnable endAction) {
        if (endAction != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animator) {
                    endAction.run();
                }
            });
        }
    }

    /**
     * True on API 11 (Honeycomb) and later, where property animators exist.
     */
    private boolean isRuntimePostGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }


}
