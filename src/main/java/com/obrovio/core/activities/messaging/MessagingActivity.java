/*
 * Shows the user's messages in a single list fragment and lets the navigation drawer switch it
 * between the inbox, sent box, outbox and per-category inbox views. Each load reads one page of up
 * to MESSAGES_PAGE_SIZE rows from the local database, starting at mStartIndex. Each message is
 * wrapped with its category name and color and a resolved user name before it is handed to the
 * fragment. Background SynchroThreads download newer messages and categories from the server, and
 * their listeners reload the list or rebuild the category menu on the UI thread. The fields
 * mCurrentBoxType, mCurrentCategoryId, mFilter and mStartIndex are shared by every loader, so any
 * change of view resets mStartIndex to 0 through loadListAsync(); the fragment then replaces its
 * rows instead of appending. Local broadcasts about updated, deleted or new messages patch the
 * list in place.
 */
package com.obrovio.core.activities.messaging;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SystemVariables;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.utils.LocaleHelper;
import com.obrovio.webservice.responses.UserConfigResponse;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagingActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Upper bound on rows per database read. mStartIndex advances by the rows actually returned,
     * not by this value: pages of 30, 30 and 5 leave it at 65.
     */
    static int MESSAGES_PAGE_SIZE = 30;
    SearchView mSearchView;
    MenuItem mItemSend;
    /**
     * Box shown when mCurrentCategoryId is -1. Category views also keep INBOX here, because they
     * list only inbox messages.
     */
    MessagingConnector.BoxType mCurrentBoxType = MessagingConnector.BoxType.INBOX;
    /**
     * -1 means no category is selected. Otherwise it holds the category id, which is also the
     * drawer menu item id given to that category in addCategory.
     */
    long mCurrentCategoryId = -1;
    /**
     * Offset of the next page to read. At 0 the next load replaces the fragment's items; above 0
     * it appends to them.
     */
    int mStartIndex = 0;
    /**
     * Null means no search. Otherwise it is a Message whose subject and either source or
     * destination carry the search query.
     */
    Message mFilter = null;
    /**
     * Set once a download of older messages returns nothing, so later load-more calls for that box
     * stop asking the server.
     */
    boolean mIsInboxListCompleted = false, mIsSentboxListCompleted = false;
    /**
     * Menu id of the checked drawer item. It is used to uncheck that item when another is picked,
     * and to re-check it after the category submenu is rebuilt.
     */
    int mNavigationItemSelectedId = 0;

    /**
     * Actions of the local broadcasts handled by mReceiver. EXTRA_MESSAGE_ID carries the message
     * id as a long.
     */
    public static String ACTION_UPDATE_MESSAGE = "com.obrovio.action.update_message";
    public static String ACTION_DELETE_MESSAGE = "com.obrovio.action.delete_message";
    public static String ACTION_NEW_MESSAGE = "com.obrovio.action.new_message";
    public static String EXTRA_MESSAGE_ID = "com.obrovio.extra.message_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the toolbar, drawer and fragment before any load starts. The loaders look the
        // fragment up by its container id instead of keeping the inboxFragment reference.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Tapping the toolbar scrolls the message list back to the top.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollListToTop();
            }
        });
        FloatingActionButton fab = findViewById(R.id.fab);
        // The compose button is removed when the user's message configuration equals
        // MSG_NOT_CREATE; otherwise it opens NewMessageActivity.
        if(Global.getUserConfiguration(getApplicationContext()).getMsgConfig() == UserConfigResponse.MSG_NOT_CREATE){
            fab.setVisibility(View.GONE);
        } else {
            fab.setOnClickListener(view -> {
                Intent i = new Intent(MessagingActivity.this, NewMessageActivity.class);
                startActivity(i);
            });
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Titles come from LanguageManager keys, so the screen title and drawer labels are set at
        // runtime in the chosen language.
        setTitle(LanguageManager.getText("Inbox"));

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Clearing the tint list keeps each category icon in its own color instead of the drawer's
        // tint.
        navigationView.setItemIconTintList(null);
        // Inbox starts checked, matching the INBOX default of mCurrentBoxType.
        mNavigationItemSelectedId = R.id.nav_inbox;
        navigationView.getMenu().findItem(R.id.nav_inbox).setTitle(LanguageManager.getText("Inbox"));
        navigationView.getMenu().findItem(R.id.nav_sentbox).setTitle(LanguageManager.getText("Sentbox"));
        navigationView.getMenu().findItem(R.id.nav_outbox).setTitle(LanguageManager.getText("Outbox"));
        navigationView.getMenu().findItem(R.id.nav_categories).setTitle(LanguageManager.getText("CategoriesKey"));

        View headerView = navigationView.getHeaderView(0);
        TextView txtUsername = headerView.findViewById(R.id.text_username);
        txtUsername.setText(SystemVariables.getLogin());

        InboxFragment inboxFragment = new InboxFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.layout_content, inboxFragment, "inbox")
                .commit();
        // Pull to refresh starts both syncs. The spinner is turned off by mSynchroMessagesListener
        // on either success or error.
        inboxFragment.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncMessages();
                syncCategories();
            }
        });
        inboxFragment.setOnItemClickListener(new InboxFragment.OnItemClickListener() {
            @Override
            public void onItemClick(MessageWithCategoryItem item) {
                Intent i = new Intent(MessagingActivity.this, MessageDetailActivity.class);
                i.putExtra(MessageDetailActivity.EXTRA_MESSAGE_WITH_CATEGORY, item);
                startActivity(i);
            }
        });
        // The load-more row may fetch older messages from the server before it appends the next
        // local page.
        inboxFragment.setOnLoadMoreClickListener(new InboxFragment.OnLoadMoreClickListener() {
            @Override
            public void onClick() {
                loadMoreMessagesAsync();
            }
        });

        // Local data is shown first. The two syncs then fetch newer data, and their listeners
        // reload the list and the categories when they finish.
        loadListAsync();
        loadCategoriesAsync();
        syncMessages();
        syncCategories();

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_MESSAGE);
        filter.addAction(ACTION_DELETE_MESSAGE);
        filter.addAction(ACTION_NEW_MESSAGE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleHelper wraps the base context so that resources resolve in the app's selected
        // locale.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded search view, then closes an open drawer, and only then
        // leaves the screen with a slide animation. mSearchView is assigned in
        // onCreateOptionsMenu.
        if (!mSearchView.isIconified()) {
            mSearchView.setIconified(true);
            return;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchMenuItem.getActionView();
        // Binds the search view to this activity's searchable configuration. The listeners below
        // turn a submitted query into mFilter.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d("onQueryTextSubmit", query);
                // Example: submitting "report" in the inbox builds a filter with subject and
                // source set to "report"; in the sent box or outbox it uses the destination
                // instead. An empty query clears the filter, and the list reloads from offset 0 in
                // both cases.
                if (TextUtils.isEmpty(query)) {
                    mFilter = null;
                } else {
                    mFilter = new Message();
                    mFilter.setSubject(query);
                    if (mCurrentBoxType == MessagingConnector.BoxType.INBOX) {
                        mFilter.setSource(query);
                    } else {
                        mFilter.setDestination(query);
                    }
                }
                loadListAsync();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d("onQueryTextChange", newText);
                return false;
            }
        });
        // Closing the search drops the filter and reloads the current view from its first page.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Log.d("onClose", "close");
                mFilter = null;
                loadListAsync();
                return false;
            }
        });
        // Kept so showActionSend and hideActionSend can toggle it. It stays null until the menu is
        // created, and both methods check for that.
        mItemSend = menu.findItem(R.id.action_send);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The send action sends every message stored in the outbox, not only the visible ones.
        if (id == R.id.action_send) {
            sendOutBoxMessages();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // The drawer close and check-mark swap are posted to the UI thread through updateUI. The
        // branches below reload only when the chosen item differs from the current view, so
        // picking the view already shown does nothing.
        updateUI(new Runnable() {
            @Override
            public void run() {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                NavigationView navigationView = findViewById(R.id.nav_view);
                navigationView.getMenu().findItem(mNavigationItemSelectedId).setChecked(false);
                item.setChecked(true);
                mNavigationItemSelectedId = id;
            }
        });
        if (id == R.id.nav_inbox) {
            // Inbox also reloads when a category is open, because category views share the INBOX
            // box type and differ only by mCurrentCategoryId.
            if (mCurrentBoxType != MessagingConnector.BoxType.INBOX
                    || (mCurrentBoxType == MessagingConnector.BoxType.INBOX
                    && mCurrentCategoryId != -1)) {
                setTitle(LanguageManager.getText("Inbox"));
                mCurrentBoxType = MessagingConnector.BoxType.INBOX;
                mCurrentCategoryId = -1;
                loadListAsync();
                closeSearchViewAsync();
            }
        } else if (id == R.id.nav_sentbox) {
            if (mCurrentBoxType != MessagingConnector.BoxType.SENTBOX) {
                setTitle(LanguageManager.getText("Sentbox"));
                mCurrentBoxType = MessagingConnector.BoxType.SENTBOX;
                mCurrentCategoryId = -1;
                loadListAsync();
                closeSearchViewAsync();
            }
        } else if (id == R.id.nav_outbox) {
            if (mCurrentBoxType != MessagingConnector.BoxType.OUTBOX) {
                setTitle(LanguageManager.getText("Outbox"));
                mCurrentBoxType = MessagingConnector.BoxType.OUTBOX;
                mCurrentCategoryId = -1;
                loadListAsync();
                closeSearchViewAsync();
            }
        } else if (id != mCurrentCategoryId) {
            setTitle(item.getTitle());
            mCurrentBoxType = MessagingConnector.BoxType.INBOX;
            mCurrentCategoryId = id;
            loadListAsync();
            closeSearchViewAsync();
        }

        return true;
    }

    /**
     * Adds the category to the drawer submenu, using its id cast to int as the menu item id so
     * onNavigationItemSelected can map the choice back. The icon color is "#" plus the stored
     * color; Color.parseColor throws IllegalArgumentException if that string is not a valid color.
     */
    private void addCategory(MessageCategory category) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_categories);
        SubMenu subMenu = menuItem.getSubMenu();
        MenuItem newMenuItem =
                subMenu.add(0, (int) category.getIdMessageCategory(), 0, category.getName());
        newMenuItem.setCheckable(true);
        newMenuItem.setIcon(new ColorDrawable(Color.parseColor("#" + category.getColor())));
        refeshNavigationView(navigationView);
    }

    /**
     * Looks for a ListView among the NavigationView's children and notifies its wrapped adapter,
     * so newly added submenu items get drawn. When no child is a ListView, nothing happens. The
     * casts expect a HeaderViewListAdapter that wraps a BaseAdapter.
     */
    private void refeshNavigationView(NavigationView navigationView) {
        int count = navigationView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = navigationView.getChildAt(i);
            if (child != null && child instanceof ListView) {
                ListView menuView = (ListView) child;
                HeaderViewListAdapter adapter = (HeaderViewListAdapter) menuView.getAdapter();
                BaseAdapter wrapped = (BaseAdapter) adapter.getWrappedAdapter();
                wrapped.notifyDataSetChanged();
            }
        }
    }

    /**
     * SHOW_AS_ACTION_ALWAYS puts the send action in the toolbar. hideActionSend reverses both
     * settings.
     */
    private void showActionSend() {
        if (mItemSend != null) {
            mItemSend.setVisible(true);
            mItemSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    private void hideActionSend() {
        if (mItemSend != null) {
            mItemSend.setVisible(false);
            mItemSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    private void loadCategoriesAsync() {
        // The thread only posts the work back to the UI thread, so loadCategories runs there after
        // the current callback has returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadCategories();
                    }
                });
            }
        }).start();
    }

    private void loadCategories() {
        // Rebuilds the category submenu from the database: it clears the submenu, then adds one
        // item per category. A null or empty list leaves the submenu empty.
        DatabaseManager databaseManager = Global.getDatabaseManager(getApplicationContext());
        ArrayList<MessageCategory> messageCategories = databaseManager.getMessageCategories();
        clearCategories();
        if (messageCategories != null && messageCategories.size() > 0) {
            for (MessageCategory category : messageCategories) {
                addCategory(category);
            }
        }
    }

    private void clearCategories() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_categories);
        SubMenu subMenu = menuItem.getSubMenu();
        // Removes the first item repeatedly until the submenu is empty.
        while (subMenu.size() > 0) {
            subMenu.removeItem(subMenu.getItem(0).getItemId());
        }
    }

    private void loadList(MessagingConnector.BoxType boxType, Message filter) {
        // Reads the next page at mStartIndex. An empty page tells the fragment the list is
        // complete. Offset 0 replaces the rows and any other offset appends them, then the offset
        // advances by the rows read and the drawer counts are refreshed.
        MessageWithCategoryItem[] inboxItems =
                getMessagesWithCategories(boxType, filter);
        boolean completed = (inboxItems.length == 0);
        InboxFragment fragment = (InboxFragment) getCurrentFragment();
        if (mStartIndex == 0) {
            fragment.setItems(inboxItems, completed);
        } else {
            fragment.addItems(inboxItems, completed);
        }
        mStartIndex += inboxItems.length;
        setBoxesMessagesCountInNavigationMenu();
    }

    private void loadListAsync(final MessagingConnector.BoxType boxType, final Message filter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessagingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The send action is hidden before every load and shown again only for a
                        // non-empty outbox. A failed load is logged and shown as a toast, and the
                        // refresh spinner is cleared either way.
                        hideActionSend();
                        try {
                            loadList(boxType, filter);
                            if (boxType == MessagingConnector.BoxType.OUTBOX
                                    && getListItemCount() > 0) {
                                showActionSend();
                            }
                        } catch (Exception e) {
                            AMPLogManager.error(Global.getStackTraceLog("loadList", e));
                            Toast.makeText(getApplicationContext(),
                                    LanguageManager.getText("GetMessagesError"), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        setRefreshing(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Same paging as the box variant, but limited to inbox messages of one category.
     */
    private void loadList(long idCategory, Message filter) {
        MessageWithCategoryItem[] items =
                getMessagesWithCategories(idCategory, filter);
        boolean completed = (items.length == 0);
        InboxFragment fragment = (InboxFragment) getCurrentFragment();
        if (mStartIndex == 0) {
            fragment.setItems(items, completed);
        } else {
            fragment.addItems(items, completed);
        }
        mStartIndex += items.length;
        setBoxesMessagesCountInNavigationMenu();
    }

    private void loadListAsync(final long idCategory, final Message filter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessagingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Category views never show the send action, because they list inbox
                        // messages only.
                        hideActionSend();
                        try {
                            loadList(idCategory, filter);
                        } catch (Exception e) {
                            AMPLogManager.error(Global.getStackTraceLog("loadList", e));
                            Toast.makeText(getApplicationContext(),
                                    LanguageManager.getText("GetMessagesError"), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        setRefreshing(false);
                    }
                });
            }
        }).start();
    }

    private void loadListAsync() {
        // The default load starts over at the first page.
        loadListAsync(true);
    }

    private void loadListAsync(boolean resetStartIndex) {
        // false is passed by load-more and by the message sync error path, so the next page is
        // appended at the current offset. The category loader is used whenever a category is
        // selected.
        if (resetStartIndex) {
            mStartIndex = 0;
        }
        if (mCurrentCategoryId == -1) {
            loadListAsync(mCurrentBoxType, mFilter);
        } else {
            loadListAsync(mCurrentCategoryId, mFilter);
        }
    }

    private void updateListMessage(Message message) {
        // Replaces the matching row in the fragment. The drawer counts are refreshed because the
        // message's downloaded state may have changed the inbox count.
        InboxFragment fragment = (InboxFragment) getCurrentFragment();
        if (fragment != null) {
            fragment.updateItem(message);
            setBoxesMessagesCountInNavigationMenu();
        }
    }

    private void deleteListMessage(long idMessage) {
        // Removes the row and refreshes the drawer counts, which include the outbox total.
        InboxFragment fragment = (InboxFragment) getCurrentFragment();
        if (fragment != null) {
            fragment.deleteItem(idMessage);
            setBoxesMessagesCountInNavigationMenu();
        }
    }

    private void scrollListToTop() {
        InboxFragment fragment = (InboxFragment) getCurrentFragment();
        if (fragment != null) {
            fragment.scrollToTop();
        }
    }

    private int getListItemCount() {
        InboxFragment fragment = (InboxFragment) getCurrentFragment();
        if (fragment != null) {
            return fragment.getItemCount();
        }
        // With no fragment attached the count is 0, which keeps the send action hidden.
        return 0;
    }

    private Fragment getCurrentFragment() {
        // The fragment is found by its container id, so these helpers see whatever fragment
        // currently occupies R.id.layout_content.
        return getSupportFragmentManager().findFragmentById(R.id.layout_content);
    }

    private MessageWithCategoryItem[] getMessagesWithCategories(
            MessagingConnector.BoxType boxType, Message filter) {
        DatabaseManager databaseManager = Global.getDatabaseManager(getApplicationContext());
        ArrayList<Message> messages = null;
        // Picks the range query that matches the box. An unmatched box leaves messages null, which
        // the converter turns into an empty array.
        if (boxType == MessagingConnector.BoxType.INBOX) {
            messages = databaseManager.getInboxMessagesByRangeFiltered(
                    mStartIndex, MESSAGES_PAGE_SIZE, filter);
        } else if (boxType == MessagingConnector.BoxType.SENTBOX) {
            messages = databaseManager.getSentboxMessagesByRangeFiltered(
                    mStartIndex, MESSAGES_PAGE_SIZE, filter);
        } else if (boxType == MessagingConnector.BoxType.OUTBOX) {
            messages = databaseManager.getOutboxMessagesByRangeFiltered(
                    mStartIndex, MESSAGES_PAGE_SIZE, filter);
        }
        return getMessagesWithCategories(messages, boxType);
    }

    private MessageWithCategoryItem[] getMessagesWithCategories(
            long idCategory, Message filter) {
        DatabaseManager databaseManager = Global.getDatabaseManager(getApplicationContext());
        // Category pages always query the INBOX box type, so categories only ever list received
        // messages.
        ArrayList<Message> messages = databaseManager.getMessagesByCategoryAndBoxTypeRangeFiltered(
               idCategory, MessagingConnector.BoxType.INBOX, mStartIndex, MESSAGES_PAGE_SIZE,
                filter);
        return getMessagesWithCategories(messages, MessagingConnector.BoxType.INBOX);
    }

    private MessageWithCategoryItem[] getMessagesWithCategories(
            ArrayList<Message> messages, MessagingConnector.BoxType boxType) {
        // Builds list items from a page of messages. Categories are cached by id within one call,
        // so each found category is read from the database once per page; an id whose lookup
        // returns null is looked up again for every message that has it.
        if (messages != null && messages.size() > 0) {
            MessageWithCategoryItem[] items = new MessageWithCategoryItem[messages.size()];
            int counter = 0;
            HashMap<Long, MessageCategory> categories = new HashMap<>();
            String unclassifiedName = LanguageManager.getText("UnclasifiedCategoryKey");
            String defaultColor = getString(R.string.msg_category_default_color);
            long idCategory = -1;
            DatabaseManager databaseManager = Global.getDatabaseManager(getApplicationContext());
            MessageCategory category;
            for (Message message : messages) {
                if (categories.containsKey(message.getCategory())) {
                    category = categories.get(message.getCategory());
                } else {
                    category = databaseManager.getMessageCategoryById(message.getCategory());
                    if (category != null) {
                        categories.put(message.getCategory(), category);
                    }
                }
                String name;
                String color;
                if (category != null) {
                    name = category.getName();
                    color = category.getColor();
                    idCategory = category.getIdMessageCategory();
                } else {
                    name = unclassifiedName;
                    color = defaultColor;
                    idCategory = -1;
                }
                // Only inbox messages carry a real downloaded flag; all others count as
                // downloaded. The name shown is the sender for the inbox and the recipient for the
                // other boxes.
                boolean downloaded = boxType == MessagingConnector.BoxType.INBOX ?
                        message.getDownloaded() : true;
                String userFullName = boxType == MessagingConnector.BoxType.INBOX ?
                        getUserCompleteName(message.getSource()) :
                        getUserCompleteName(message.getDestination());
                items[counter++] = new MessageWithCategoryItem(message.getId(),
                        message.getSource(), message.getDestination(),
                        userFullName, message.getSubject(),
                        message.getTimestamp(), downloaded, idCategory, name,color, boxType);
            }
            return items;
        }
        // A null or empty page yields an empty array, which loadList treats as the end of the
        // list.
        return new MessageWithCategoryItem[0];
    }

    private String getUserCompleteName(String userName) {
        // Drop the leading "<digits>/<digits>/" prefix of the address
        userName = userName.replaceFirst("\\d*/\\d*/", "");
        // Example: "12/34/user1" becomes "user1" and is looked up among the stored users. When no
        // user is found, the stripped name itself is returned.
        DatabaseManager databaseManager =
                Global.getDatabaseManager(getApplicationContext());
        UserContract user = databaseManager.getUser(userName);
        return user != null ? user.getFullUserName() : userName;
    }

    private void setRefreshing(boolean refreshing) {
        // No-op when no fragment is attached.
        InboxFragment fragment = (InboxFragment) getCurrentFragment();
        if (fragment != null) {
            fragment.setRefreshing(refreshing);
        }
    }

    private void setBoxesMessagesCountInNavigationMenu() {
        // The inbox label counts inbox messages not yet downloaded, while the outbox label counts
        // every outbox message. Example: 3 not downloaded gives "Inbox (3)". A zero count restores
        // the plain label.
        DatabaseManager databaseManager =
                Global.getDatabaseManager(getApplicationContext());
        int inboxMessagesCount = databaseManager.getNotDownloadedMessagesCountByBoxType(
                MessagingConnector.BoxType.INBOX);
        int outboxMessagesCount = databaseManager.getMessagesCountByBoxType(
                MessagingConnector.BoxType.OUTBOX);
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (inboxMessagesCount >  0) {
            String title = LanguageManager.getText("Inbox");
            title += String.format(" (%d)", inboxMessagesCount);
            navigationView.getMenu().findItem(R.id.nav_inbox).setTitle(title);
        } else {
            navigationView.getMenu().findItem(R.id.nav_inbox)
                    .setTitle(LanguageManager.getText("Inbox"));
        }
        if (outboxMessagesCount > 0) {
            String title = LanguageManager.getText("Outbox");
            title += String.format(" (%d)", outboxMessagesCount);
            navigationView.getMenu().findItem(R.id.nav_outbox).setTitle(title);
        } else {
            navigationView.getMenu().findItem(R.id.nav_outbox)
                    .setTitle(LanguageManager.getText("Outbox"));
        }
    }

    private void closeSearchViewAsync() {
        // Posts closeSearchView to the UI thread so it runs after the navigation callback that
        // requested it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessagingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeSearchView();
                    }
                });
            }
        }).start();
    }

    private void closeSearchView() {
        // Calls setIconified(true) repeatedly until the search view reports it is iconified.
        while(!mSearchView.isIconified()) {
            mSearchView.setIconified(true);
        }
    }

    private void syncMessages() {
        // Downloads newer inbox messages, then newer sent messages. If the inbox download throws,
        // the sent download is skipped and the error goes to mSynchroMessagesListener.
        SynchroThread synchroThread = new SynchroThread() {
            public void doRun() {
                try {
                    MessagingManager.downloadAndInsertNewerInboxMessages();
                    MessagingManager.downloadAndInsertNewerSentboxMessages();
                    success();
                } catch (Exception e) {
                    error(e);
                }
            }
        };
        synchroThread.setSynchroThreadListener(mSynchroMessagesListener);
        synchroThread.start();
    }

    private void syncCategories() {
        // Results go to mSynchroCategoriesListener, which rebuilds the drawer submenu on success.
        SynchroThread synchroThread = new SynchroThread() {
            public void doRun() {
                try {
                    MessagingManager.downloadAndInsertMessageCategories();
                    success();
                } catch (Exception e) {
                    error(e);
                }
            }
        };
        synchroThread.setSynchroThreadListener(mSynchroCategoriesListener);
        synchroThread.start();
    }

    private void sendOutBoxMessages() {
        // Each outbox message is sent, deleted from the database and then removed from the list on
        // the UI thread. An exception stops the loop: messages already sent stay deleted, and the
        // rest remain in the outbox for a later attempt.
        UIHelper.showProgressDialog(this,
                LanguageManager.getText("SendingMessage"), "");
        SynchroThread synchroThread = new SynchroThread() {
            public void doRun() {
                try {
                    ArrayList<Message> messages = getOutboxMessages();
                    for (Message message : messages) {
                        final long idMessage = message.getId();
                        MessagingManager.sendMessage(message, MessagingConnector.BoxType.OUTBOX);
                        (Global.getDatabaseManager()).deleteMessageById(String.valueOf(idMessage));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deleteListMessage(idMessage);
                            }
                        });
                    }
                    success();
                } catch (Exception e) {
                    error(e);
                }
            }
        };
        synchroThread.setSynchroThreadListener(mSendOutboxMessagesListener);
        synchroThread.start();
    }

    private ArrayList<Message> getOutboxMessages() {
        // Returns all outbox messages, not one page, since sending covers the whole outbox.
        DatabaseManager databaseManager = Global.getDatabaseManager(getApplicationContext());
        return databaseManager.getOutboxMessages();
    }

    private void updateUI(final Runnable taskUI) {
        // Runs taskUI on the UI thread after the current callback, by posting it from a
        // short-lived thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessagingActivity.this.runOnUiThread(taskUI);
            }
        }).start();
    }

    private void loadMoreMessagesAsync() {
        // Runs on a worker thread. When the network is available it first tries to download older
        // messages, logging any failure. In every case it then appends the next local page through
        // loadListAsync(false).
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (NetworkManager.isNetworkAvailable(getApplicationContext())) {
                    try {
                        loadMoreMessages();
                    } catch (Exception e) {
                        AMPLogManager.error("loadMoreMessages - No se han podido cargar nuevos mensajes: "
                                + (e.getMessage() != null ? e.getMessage() : e.getClass().getName()));
                    } finally {
                        loadListAsync(false);
                    }
                } else {
                    loadListAsync(false);
                }
            }
        }).start();
    }

    private void loadMoreMessages() throws Exception {
        // Downloads older messages only when the list already shows at least as many rows as the
        // database holds for the current view. Example: 60 stored and 60 shown triggers a
        // download, and a download of 0 marks that box complete; 30 shown of 60 downloads nothing,
        // and the next local page is read instead. The outbox never downloads.
        DatabaseManager databaseManager = Global.getDatabaseManager(this);
        int localItemCount = getListItemCount();
        int downloadedItems = 0;
        if (mCurrentBoxType == MessagingConnector.BoxType.INBOX && !mIsInboxListCompleted) {
            // A category view compares against that category's count, but the download itself
            // fetches older inbox messages in general.
            int inboxMessagesCount = mCurrentCategoryId  == -1 ?
                    databaseManager.getMessagesCountByBoxType(MessagingConnector.BoxType.INBOX) :
                    databaseManager.getMessagesCountByCategory(mCurrentCategoryId);
            if (localItemCount >= inboxMessagesCount) {
                downloadedItems = MessagingManager.downloadAndInsertOlderInboxMessages();
                if (downloadedItems == 0) {
                    mIsInboxListCompleted = true;
                }
            }
        } else if (mCurrentBoxType == MessagingConnector.BoxType.SENTBOX && !mIsSentboxListCompleted) {
            int sentboxMessagesCount = databaseManager.getMessagesCountByBoxType(MessagingConnector.BoxType.SENTBOX);
            if (localItemCount >= sentboxMessagesCount) {
                downloadedItems = MessagingManager.downloadAndInsertOlderSentboxMessages();
                if (downloadedItems == 0) {
                    mIsSentboxListCompleted = true;
                }
            }
        }
    }

    /**
     * Ids of 0 or less are ignored, which covers a missing extra since 0 is the default. An update
     * re-reads the message from the database and patches its row in place.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_UPDATE_MESSAGE)) {
                long messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, 0);
                if (messageId > 0) {
                    DatabaseManager databaseManager =
                            Global.getDatabaseManager(getApplicationContext());
                    Message message = databaseManager.getMessageById(String.valueOf(messageId));
                    if (message != null) {
                        updateListMessage(message);
                    }
                }
            } else if (intent.getAction().equals(ACTION_DELETE_MESSAGE)) {
                long messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, 0);
                if (messageId > 0) {
                    deleteListMessage(messageId);
                }
            } else if (intent.getAction().equals(ACTION_NEW_MESSAGE)) {
                // A new message reloads from the first page only while the outbox or sent box is
                // shown; inbox and category views are left unchanged.
                if (mCurrentBoxType == MessagingConnector.BoxType.OUTBOX ||
                        mCurrentBoxType == MessagingConnector.BoxType.SENTBOX) {
                    loadListAsync();
                }
            }
        }
    };

    /**
     * On success the list reloads from the first page. On error it keeps the current offset, so
     * the rows already shown stay and the next page is appended. The refresh spinner is cleared in
     * both cases.
     */
    private SynchroThreadListener mSynchroMessagesListener = new SynchroThreadListener() {
        @Override
        public void onSuccess(Object... result) {
            MessagingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadListAsync();
                    setRefreshing(false);
                }
            });
        }

        @Override
        public void onError(Exception e) {
            MessagingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            LanguageManager.getText("CannotSyncMessages"),
                            Toast.LENGTH_SHORT).show();
                    loadListAsync(false);
                    setRefreshing(false);
                }
            });
            AMPLogManager.error(Global.getStackTraceLog("syncMessage", e));
        }
    };

    /**
     * On success the submenu is rebuilt, which drops the checked state, so the item in
     * mNavigationItemSelectedId is checked again. Errors are only logged.
     */
    private SynchroThreadListener mSynchroCategoriesListener = new SynchroThreadListener() {
        @Override
        public void onSuccess(Object... result) {
            MessagingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadCategories();
                    NavigationView navigationView = findViewById(R.id.nav_view);
                    Menu menu = navigationView.getMenu();
                    menu.findItem(mNavigationItemSelectedId).setChecked(true);
                }
            });
        }

        @Override
        public void onError(Exception e) {
            AMPLogManager.error(Global.getStackTraceLog("syncCategories", e));
        }
    };

    /**
     * loadListAsync can be called from this worker thread because it only starts a thread that
     * posts to the UI thread. On error the progress dialog is dismissed and a toast is shown; rows
     * removed for messages already sent stay removed.
     */
    private SynchroThreadListener mSendOutboxMessagesListener = new SynchroThreadListener() {
        @Override
        public void onSuccess(Object... result) {
            loadListAsync();
            MessagingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIHelper.dismissProgressDialog();
                }
            });
        }

        @Override
        public void onError(Exception e) {
            MessagingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIHelper.dismissProgressDialog();
                    Toast.makeText(getApplicationContext(),
                            LanguageManager.getText("CannotCompleteAllSendings"),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
}
