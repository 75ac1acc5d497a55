/*
 * Turns JSON response strings from the app's server into the model objects and row lists that the
 * app's adapters and screens display. Most public methods tokenize the input with JSONTokener,
 * cast the top-level value to a JSONObject or JSONArray, and then walk named keys. Shared private
 * helpers handle the formatting of users, game scores, game times and image URLs: getSafe,
 * getScore, getTime, isLive, getImageUrl, requestTeamData and makeGameString. Several parsers also
 * write static state that callers read afterwards: GlobalUtil login flags and permissions,
 * favTeams, defaultPagePosition, fantasyAuthUrl and showFantasyNotification. getSingletonObject
 * must run before any path that reads mApplication, and the PageItem constructors are one such
 * path.
 */
package com.util;

import android.app.Service;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.adapter.DetailDataAdapter;
import com.adapter.DropDownAdapter;
import com.adapter.GameListAdapter;
import com.adapter.HomeListAdapter;
import com.adapter.NewsFeedAdapter;
import com.adapter.NotificationAdapter;
import com.evverel.FanList;
import com.evverel.FindFriendsList;
import com.evverel.Evverel;
import com.evverel.HomeSettings;
import com.evverel.Preferences;
import com.evverel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static parsers. The single instance exists so that getSingletonObject has something
 * to return while it stores the application reference.
 */
public class JSONUtil {

    /**
     * Created lazily on the first getSingletonObject call and never replaced afterwards. The class
     * has no instance fields, so this object carries no state of its own.
     */
    private static JSONUtil JSONUtilObject;

    private static final String LOG_TAG = "JSONUtil";

    /**
     * Application context used for string resources by PageItem, notification,
     * extractSocialPhotoData and shareableDetailData. It stays null until getSingletonObject has
     * been called once.
     */
    private static Evverel mApplication;

    /*
     * ------------------------------------------------------
     * Used to make JSONUtil a singleton
     * ------------------------------------------------------
     */

    public static synchronized JSONUtil getSingletonObject(Evverel app) {
        if (JSONUtilObject == null) {
            JSONUtilObject = new JSONUtil();
        }
        // This is overwritten on every call, even when the instance already exists, so the
        // application passed by the most recent caller is the one later parsers use.
        mApplication = app;
        return JSONUtilObject;
    }

    /**
     * Always throws, so a second instance can never come from clone().
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Expects a JSON object. The result is the base URL without its trailing slash, then the
     * short_url path, one space, and default_text. For example, short_url "/s/abc" with
     * default_text "Look" gives base + "/s/abc Look". A missing key raises JSONException from
     * getString, and a top-level array fails at the cast.
     */
    public static String shortUrl(String pReturned) throws JSONException {
        Object json = new JSONTokener(pReturned).nextValue();
        JSONObject mResult;
        String mReturned;

        mResult = (JSONObject) json;

        mReturned = GlobalUtil.BASE_URL_NOSLASH + mResult.getString("short_url") + " "
        + mResult.getString("default_text");

        return mReturned;
    }

    /**
     * Returns email_ok exactly as the server sends it. org.json's getBoolean also accepts the
     * strings "true" and "false". A missing key throws instead of returning false.
     */
    public static boolean checkEmail(String pReturned) throws JSONException {
        Object json = new JSONTokener(pReturned).nextValue();
        JSONObject mResult;
        boolean mReturned = false;

        mResult = (JSONObject) json;

        mReturned = mResult.getBoolean("email_ok");

        return mReturned;
    }

    /**
     * Same shape as checkEmail but reads name_ok. Absence is reported as a JSONException, never as
     * false.
     */
    public static boolean checkName(String pReturned) throws JSONException {
        Object json = new JSONTokener(pReturned).nextValue();
        JSONObject mResult;
        boolean mReturned = false;

        mResult = (JSONObject) json;

        mReturned = mResult.getBoolean("name_ok");
        return mReturned;
    }

    /**
     * Each flag turns true when the server string parses to a float no greater than 6.21. For
     * example, android_current "6.2" sets correctVersion, while "6.3" leaves it false. A
     * non-numeric value throws NumberFormatException out of the method. The three optional blocks
     * below swallow their own failures and keep the Version defaults.
     */
    public static Version version(String result) throws JSONException {
        Version v = new Version();

        Object json = new JSONTokener(result).nextValue();
        JSONObject mResult = (JSONObject) json;

        if (Float.valueOf(mResult.getString("android_current")) <= 6.21f) {
            v.correctVersion = true;
        }

        if (Float.valueOf(mResult.getString("android")) <= 6.21f) {
            v.acceptableVersion = true;
        }

        // updateText keeps its default "" when android_upgrade_string is absent.
        try {
            v.updateText = mResult.getString("android_upgrade_string");
        }
        catch(Exception e) {
            // doesn't have update string
        }

        // Replaces the global GlobalUtil.PERMISSIONS array only when the list has at least one
        // entry. A missing or empty list leaves whatever array was already there.
        try {
            JSONArray authInfo = mResult.getJSONArray("facebook_permisssion_strings");

            if (JSONUtil.hasElements(authInfo)) {
                int len = authInfo.length();
                GlobalUtil.PERMISSIONS = new String[len];

                for (int j = 0; j < len; j++) {
                    GlobalUtil.PERMISSIONS[j] = authInfo.getString(j);
                }
            }
        }
        catch(Exception e) {

        }

        // The three modal fields are read in order. A missing later key leaves the earlier ones
        // set and the rest at their defaults, with modalVersion staying "0".
        try {
            JSONObject modalInfo = mResult.getJSONObject("modal");

            v.modalText = modalInfo.getString("text");
            v.modalVersion = modalInfo.getString("version");
            v.modalType = modalInfo.getString("type");
        }
        catch(Exception e) {

        }

        return v;
    }

    /**
     * Publishes the signed-in user to LoginUtil and refreshes the global twitter and facebook
     * flags from the top-level user object. Every failure lands in the catch, including a missing
     * user, a missing name or a missing id. The catch resets both flags to false without calling
     * setUserData, so despite its signature the method never throws.
     */
    public static void myprofile(String result) throws JSONException {
        try {
            Object json = new JSONTokener(result).nextValue();
            JSONObject mResult = (JSONObject) json;

            JSONObject user = mResult.getJSONObject("user");

            String profileImage;
            // A non-null profile_img_id selects the server thumbnail. Otherwise the picture is the
            // Facebook Graph square picture for uid. If uid is missing as well, getString throws
            // into the catch below.
            if (!user.isNull("profile_img_id")) {
                profileImage = GlobalUtil.BASE_URL + "image/thumb/" + user.getString("profile_img_id");
            }
            else {
                profileImage = "http://graph.facebook.com/"+user.getString("uid")+"/picture?type=square";
            }

            LoginUtil.setUserData(user.getString("display_name"), user.getString("id"), profileImage);

            // These flags are assigned only after setUserData returns. An error in any earlier
            // field therefore leaves both flags false rather than at their previous values.
            GlobalUtil.twitterAuthed = user.getBoolean("twitter");
            GlobalUtil.facebookAuthed = user.getBoolean("facebook");

        }
        catch(Exception e) {
            GlobalUtil.twitterAuthed = false;
            GlobalUtil.facebookAuthed = false;
        }
    }

    /**
     * Builds one NotificationItem per element of a top-level JSON array. post_type and game are
     * optional. A missing id, photo, highlighted, ts, fresh or count_activity throws out of the
     * whole method, so one malformed element loses the entire list.
     */
    public static List<NotificationAdapter.NotificationItem> notifications(String result) throws JSONException {

        Object json = new JSONTokener(result).nextValue();
        JSONArray mResult = (JSONArray) json;

        List<NotificationAdapter.NotificationItem> notificationData = new ArrayList<NotificationAdapter.NotificationItem>();

        if (JSONUtil.hasElements(mResult)) {
            int len = mResult.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = mResult.getJSONObject(i);

                NotificationAdapter.NotificationItem notItem = new NotificationAdapter.NotificationItem();

                notItem.shareableId = obj.getString("id");
                JSONObject photo = obj.getJSONObject("photo");

                // The title falls back to the photo summary when title is JSON null or absent,
                // since isNull treats a missing key as null.
                if (!photo.isNull("title")) {
                    notItem.title = photo.getString("title");
                }
                else {
                    notItem.title = photo.getString("summary");
                }

                //Check to see if it's a game
                String postType = "discussion";
                // post_type defaults to "discussion" when absent, so only items explicitly marked
                // gamechat get the score text below.
                try {
                    postType = obj.getString("post_type");
                }
                catch(Exception e) {

                }
                // For game chats the title becomes the getScore line, for example "NYG 21 - DAL
                // 17". If the game lookup fails, the photo title is kept.
                if (postType.equals("gamechat")) {
                    try {
                        JSONObject gameObject = obj.getJSONObject("game");
                        notItem.title = getScore(gameObject);
                    }
                    catch(Exception e) {

                    }
                }
                // HTML line breaks and non-breaking-space entities are flattened to plain spaces
                // so the title fits on one line.
                notItem.title = notItem.title.replace("<br>", " ");
                notItem.title = notItem.title.replace("&nbsp;", " ");

                JSONObject highlighted = obj.getJSONObject("highlighted");
                // ts is read as an int and rendered by DateUtil.returnRelativeTimeShort as a short
                // relative label.
                notItem.timestamp = DateUtil.returnRelativeTimeShort(highlighted.getInt("ts"));

                notItem.fresh = highlighted.getBoolean("fresh");

                // With more than one activity the text is a count: count_activity 3 gives "3 new
                // updates", and the comment flags stay unset. With 0 or 1 activities, the text
                // describes the single highlighted action.
                if (obj.getInt("count_activity") > 1) {
                    notItem.notificationText = obj.getString("count_activity") + " new updates";
                }
                else {

                    // Prefixes the actor's first name when a profile object with first_name is
                    // present. Otherwise only meta_text is used, and a missing meta_text then
                    // throws out of the method.
                    try {
                        JSONObject profileobject = highlighted.getJSONObject("profile");
                        notItem.notificationText = profileobject.getString("first_name") + " " + highlighted.getString("meta_text");
                    }
                    catch(Exception e) {
                        notItem.notificationText = highlighted.getString("meta_text");
                    }

                    //Notification text is the text like 'user comment on shareable' or 'user like your post'
                    String highlightedtype = highlighted.getString("type");
                    // The "comment" and "commentvote" types set separate flags. commentvote also
                    // records comment_id, and a missing comment_id throws out of the method.
                    if (highlightedtype.equals("comment")) {
                        notItem.isComment = true;
                    }

                    if (highlightedtype.equals("commentvote")) {
                        notItem.isCommentVote = true;
                        notItem.commentId = highlighted.getString("comment_id");
                    }
                }

                notificationData.add(notItem);
            }
        }

        return notificationData;
    }

    /**
     * Last list built by parseFavTeams. It is null until the first parse, and each call replaces
     * it rather than merging into it.
     */
    public static List<GlobalUtil.TeamItem> favTeams = null;

    /**
     * Position of the page marked default. pageTitles and channelPages both write it, so callers
     * read it right after whichever of the two they called.
     */
    public static int defaultPagePosition = 0;

    /**
     * Expects a top-level array. favTeams is replaced by a new empty list before the loop, so an
     * element that fails midway leaves the list holding only the teams before it. Each img is the
     * base URL without its trailing slash followed by the image path.
     */
    public static void parseFavTeams(String result) throws JSONException {
        Object json = new JSONTokener(result).nextValue();
        JSONArray mResult = (JSONArray) json;

        favTeams = new ArrayList<GlobalUtil.TeamItem>();

        if (JSONUtil.hasElements(mResult)) {
            int len = mResult.length();
            for (int i = 0; i < len; i++) {

                GlobalUtil.TeamItem team = new GlobalUtil.TeamItem();

                JSONObject obj = mResult.getJSONObject(i);
                team.title = obj.getString("single_name");
                team.id = obj.getString("id");
                team.img = GlobalUtil.BASE_URL_NOSLASH + obj.getString("image");

                favTeams.add(team);
            }
        }
    }

    /**
     * Builds the side-menu rows in a fixed order: search row, profile row (full or empty),
     * favorites section, then sports section. It also calls myprofile with the same raw string, so
     * building the menu updates LoginUtil and the global auth flags as a side effect. Errors
     * inside the favorites or sports blocks are caught there, and every row added before the
     * failure is kept.
     */
    public static List<DropDownAdapter.DropDownRow> leftMenu(String result) throws JSONException {

        Object json = new JSONTokener(result).nextValue();
        JSONObject mResult = (JSONObject) json;

        List<DropDownAdapter.DropDownRow> leftMenuData = new ArrayList<DropDownAdapter.DropDownRow>();

        // The search row is always first, whether or not anyone is signed in.
        leftMenuData.add(new DropDownAdapter.SearchItem());

        // A user key that is present but JSON null takes the signed-out branch. That branch adds
        // an empty ProfileItem and no favorites section.
        if (mResult.has("user") && !mResult.isNull("user")) {

            JSONObject userJSONObject = mResult.getJSONObject("user");
            UserObject newUserObject = getUserObject(userJSONObject);

            // Re-tokenizes the whole response string. myprofile then reads the same user object
            // this method just used.
            JSONUtil.myprofile(result);

            DropDownAdapter.ProfileItem user = new DropDownAdapter.ProfileItem(newUserObject);

            // new_notification_count is read outside the favorites try, so if it is missing the
            // JSONException leaves leftMenu entirely.
            user.notificationCount = userJSONObject.getInt("new_notification_count");

            leftMenuData.add(user);

            leftMenuData.add(new DropDownAdapter.FavoriteHeader());

            // Counts only entries inside league favorites, never category favorites. The count
            // decides whether the BlankFavorite placeholder is appended.
            int countFavorites = 0;

            try {
                JSONArray favorites = userJSONObject.getJSONArray("favorites");

                if (JSONUtil.hasElements(favorites)) {

                    int len = favorites.length();
                    for (int i = 0; i < len; i++) {

                        JSONObject obj = favorites.getJSONObject(i);
                        String subType = "";

                        String type = obj.getString("type");
                        // A league favorite expands into one row per nested team, player or
                        // fantasy team. A category favorite, handled below, adds a single row
                        // linked by its url.
                        if (type.equals("league")) {

                            JSONArray teams = obj.getJSONArray("teams");

                            if (JSONUtil.hasElements(teams)) {
                                int leng = teams.length();
                                for (int j = 0; j < leng; j++) {
                                    JSONObject teamObj = teams.getJSONObject(j);
                                    // The counter is bumped before any field is read. An entry
                                    // that fails later still counts even though its row is never
                                    // added.
                                    countFavorites++;

                                    subType = teamObj.getString("type");

                                    String teamName = "";
                                    String teamSubtitle = "";

                                    Boolean gameLive = false;

                                    String id = teamObj.getString("id");

                                    // displayTitle starts as the empty teamName, then display_name
                                    // replaces it when present. Team entries overwrite it once
                                    // more below.
                                    String displayTitle = teamName;

                                    try {
                                        displayTitle = teamObj.getString("display_name");
                                    }
                                    catch(Exception e) {

                                    }

                                    // The url is built as subtype/id, so type "team" with id "42"
                                    // gives "team/42".
                                    String url = subType + "/" + id;

                                    boolean noFav = false;

                                    if (subType.equals("team")) {
                                        teamName = teamObj.getString("league_name");
                                        // For the college leagues ncaaf and ncaab, the city
                                        // becomes the label. Every other league uses name.
                                        if (teamName.equals("ncaaf") || teamName.equals("ncaab")) {
                                            teamName = teamObj.getString("city");

                                        }
                                        else {
                                            teamName = teamObj.getString("name");

                                        }

                                        displayTitle = teamName;

                                        // The subtitle is the score followed by the time in
                                        // parentheses, such as "NYG 21 - DAL 17 (Q4 2:00)". A live
                                        // game is wrapped in an HTML font colour tag.
                                        if (teamObj.has("last_game") && !teamObj.isNull("last_game")) {
                                            JSONObject gameObject = teamObj.getJSONObject("last_game");
                                            gameLive = JSONUtil.isLive(gameObject);
                                            teamSubtitle = JSONUtil.getScore(gameObject)+" (" + JSONUtil.getTimeIfLive(gameObject) + ")";

                                            if (gameLive) {
                                                teamSubtitle = "<font color='#ff0000'>"+teamSubtitle+"</font>";
                                            }
                                        }

                                        if (teamObj.has("news") && !teamObj.isNull("news")) {
                                            JSONObject newsObject = teamObj.getJSONObject("news");
                                            // The news title goes on a second line through an HTML
                                            // br tag.
                                            teamSubtitle += "<br>" + newsObject.getString("title");
                                        }
                                    }
                                    else if (subType.equals("player")) {

                                        teamSubtitle = "(" + teamObj.getString("team") + ")";
                                        if (teamObj.has("news") && !teamObj.isNull("news")) {
                                            JSONObject newsObject = teamObj.getJSONObject("news");
                                            teamSubtitle += "<br>" + newsObject.getString("title");
                                        }
                                    }
                                    else if (subType.equals("fantasyteam")) {
                                        // Fantasy teams get only the news title, with no leading
                                        // br, because their subtitle starts empty.
                                        if (teamObj.has("news") && !teamObj.isNull("news")) {
                                            JSONObject newsObject = teamObj.getJSONObject("news");
                                            teamSubtitle += newsObject.getString("title");
                                        }
                                    }

                                    DropDownAdapter.DropDownItem item = new DropDownAdapter.DropDownItem(displayTitle, teamSubtitle, gameLive, id);
                                    item.subtype = subType;
                                    item.url = url;
                                    // noFav stays false for every league entry. The category and
                                    // sports rows below set it to true.
                                    item.noFav = noFav;

                                    leftMenuData.add(item);

                                }

                            }

                        }
                        else if (type.equals("category")) {
                            // Category favorites add a row but are not counted in countFavorites.
                            String displayTitle = obj.getString("display_name");

                            DropDownAdapter.DropDownItem item = new DropDownAdapter.DropDownItem(displayTitle, "", false, "");

                            if (obj.has("page_display_name")) {
                                item.pageDisplayName = obj.getString("page_display_name");
                            }
                            item.subtype = "";
                            item.url = obj.getString("url");
                            item.noFav = true;
                            leftMenuData.add(item);
                        }
                    }
                }
            }
            catch(Exception e) {

            }

            // When no league entries were counted, a BlankFavorite placeholder follows the
            // favorites header. This also happens when favorites was missing or failed early.
            if (countFavorites == 0) {
                leftMenuData.add(new DropDownAdapter.BlankFavorite());
            }

        }
        else {
            leftMenuData.add(new DropDownAdapter.ProfileItem());
        }

        // The sports section is built for signed-in and signed-out users alike. Its header is
        // added before the array is read, so a missing sports key leaves a header with no rows.
        try {
            DropDownAdapter.SportsHeader sportsHeader = new DropDownAdapter.SportsHeader();
            leftMenuData.add(sportsHeader);

            JSONArray sportsArray = mResult.getJSONArray("sports");

            if (JSONUtil.hasElements(sportsArray)) {

                String subType = "";

                int len = sportsArray.length();
                for (int i = 0; i < len; i++) {

                    JSONObject obj = sportsArray.getJSONObject(i);

                    subType = obj.getString("type");

                    Boolean gameLive = false;
                    String teamSubtitle = "";
                    String id = obj.getString("id");

                    // Sports rows link by subtype/id unless they are categories. Categories use
                    // their own url field instead.
                    String url = subType + "/" + id;

                    boolean noFav = true;

                    if (subType.equals("category")) {
                        url = obj.getString("url");
                    }

                    DropDownAdapter.DropDownItem item = new DropDownAdapter.DropDownItem(obj.getString("display_name"), teamSubtitle, gameLive, id);

                    if (obj.has("page_display_name")) {
                        item.pageDisplayName = obj.getString("page_display_name");
                    }

                    item.subtype = subType;
                    item.noFav = noFav;
                    item.url = url;
                    leftMenuData.add(item);

                }
            }
        }
        catch(Exception e) {
            Log.e("LEFT_MENU", e.getMessage());
        }

        return leftMenuData;
    }

    /**
     * Hex font colour placed around user names in the HTML source lines built by the feed and
     * detail parsers.
     */
    public static final String userNameFontHexCode = "#5F99FF";
    /**
     * Set by homeList from the first fantasy provider. It keeps its previous value when the user
     * has no providers.
     */
    public static String fantasyAuthUrl = "";
    /**
     * homeList resets this to false before it looks at fantasy providers.
     */
    public static boolean showFantasyNotification = false;
    /**
     * Read by notification together with GlobalUtil.showAddTeamNag() when choosing type 4.
     */
    public static boolean showAddTeamNag = false;

    /**
     * Result of getFans. cursor and page stay null and 0 when the response is a bare array.
     */
    public static class FanItems {
        public List<FanList.FanItem> fans;
        public String cursor = null;
        public int page = 0;
    }

    /**
     * Accepts two response shapes. One is a top-level array of fans. The other is an object whose
     * leaders array holds them, alongside cursor and page. For an object, the first cast fails,
     * and the catch re-tokenizes the string as an object. Any other shape throws from inside the
     * catch.
     */
    public static FanItems getFans(String result) throws JSONException {
        FanItems fanItems = new FanItems();

        List<FanList.FanItem> mFanItems = new ArrayList<FanList.FanItem>();

        JSONArray mFans;

        try {
            Object json = new JSONTokener(result).nextValue();
            mFans = (JSONArray) json;
        }
        catch(Exception e) {
            Object jsonO = new JSONTokener(result).nextValue();
            JSONObject mJSONObject = (JSONObject) jsonO;
            mFans = mJSONObject.getJSONArray("leaders");

            fanItems.cursor = (String) JSONUtil.getSafe("cursor", mJSONObject);
            fanItems.page = mJSONObject.getInt("page");
        }


        if (JSONUtil.hasElements(mFans)) {
            int length = mFans.length();
            for (int x = 0; x < length; x++) {
                JSONObject fan = mFans.getJSONObject(x);

                FanList.FanItem fanItem = new FanList.FanItem();

                fanItem.displayName = fan.getString("display_name");
                fanItem.following = fan.getBoolean("following");
                fanItem.id = fan.getString("id");

                // ranking and week_points are treated as an optional pair. If ranking is present
                // but week_points is missing, ranking stays set and subtitle stays unset.
                // week_points 12 becomes the subtitle "12".
                try {
                    fanItem.ranking = fan.getInt("ranking");
                    fanItem.subtitle = fan.getInt("week_points") + "";
                }
                catch(Exception e) {
                    //Points field isn't there
                }

                // Same picture rule as getUserObject: the server thumbnail when profile_img_id is
                // non-null, otherwise the Facebook Graph square picture for uid.
                if (!fan.isNull("profile_img_id")) {
                    fanItem.img = GlobalUtil.BASE_URL + "image/thumb/" + fan.getString("profile_img_id");
                }
                else {
                    fanItem.img = "http://graph.facebook.com/"+fan.getString("uid")+"/picture?type=square";
                }

                mFanItems.add(fanItem);
            }
        }

        fanItems.fans = mFanItems;

        return fanItems;
    }

    /**
     * equals uses only displayName and id, so two parses of the same user compare equal even when
     * their pictures differ. hashCode requires both fields to be non-null.
     */
    public static class UserObject {

        public String displayName;
        public String id;
        public String uid;
        public String profilePictureUrl;
        public String profilePictureId = null;
        public String firstName = null;
        public String lastName = null;
        /**
         * First name plus last initial, built by getUserObject.
         */
        public String displayShort = null;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UserObject)) {
                return false;
            }
            UserObject other = (UserObject) o;

            return(EqualUtil.areEqual(displayName, other.displayName)
                    && EqualUtil.areEqual(id, other.id));
        }

        @Override
        public int hashCode() {
            return displayName.hashCode()+id.hashCode();
        }
    }

    /**
     * Every field defaults to "", so a tickerItem parse that fails partway still yields empty,
     * displayable text.
     */
    public static class TickerItem {
        public String title = "";
        public String description = "";

        public String newsImageUrl = "";
        public String shareableId = "";
    }

    /**
     * Fills a UserObject from a user JSON object, with first and last names optional through
     * getSafe. Any failure after that point leaves the later fields unset. The catch then replaces
     * the picture with the Facebook Graph square picture for uid. If uid is also missing, that
     * getString throws JSONException to the caller.
     */
    public static UserObject getUserObject(JSONObject userJSONObject) throws JSONException {
        UserObject newUserObject = new UserObject();

        try {
            newUserObject.firstName = (String) getSafe("first_name", userJSONObject);
            newUserObject.lastName = (String) getSafe("last_name", userJSONObject);

            newUserObject.displayName = userJSONObject.getString("display_name");
            // displayName is trimmed. displayShort below is built from firstName, not from this
            // value.
            newUserObject.displayName = newUserObject.displayName.trim();
            newUserObject.uid = userJSONObject.getString("uid");
            newUserObject.id = userJSONObject.getString("id");
            if (!userJSONObject.isNull("profile_img_id")) {
                newUserObject.profilePictureUrl = GlobalUtil.BASE_URL + "image/thumb/" + userJSONObject.getString("profile_img_id");
                newUserObject.profilePictureId = userJSONObject.getString("profile_img_id");
            }
            else {
                newUserObject.profilePictureUrl = "http://graph.facebook.com/"+userJSONObject.getString("uid")+"/picture?type=square";
            }

            // Example: first "Ann " and last "Lee" give "Ann L.". An empty last name gives just
            // "Ann". With no first name at all, displayShort repeats displayName.
            if (newUserObject.firstName != null) {
                newUserObject.displayShort = newUserObject.firstName.trim();

                if (newUserObject.lastName != null && !newUserObject.lastName.equals("")) {
                    newUserObject.displayShort += " " + newUserObject.lastName.charAt(0) + ".";
                }
            }
            else {
                //Fallback
                newUserObject.displayShort = newUserObject.displayName;
            }
        }
        catch(Exception e) {
            newUserObject.profilePictureUrl = "http://graph.facebook.com/"+userJSONObject.getString("uid")+"/picture?type=square";
        }

        return newUserObject;
    }

    /**
     * Returns the raw value for a key. It returns null when the key is absent, when the value is
     * JSON null, or when the lookup fails. Callers cast the result, so a value of an unexpected
     * type fails at their cast rather than here.
     */
    private static Object getSafe(String toGet, JSONObject object) {
        try {
            if (object.has(toGet) && !object.isNull(toGet)) {
                return object.get(toGet);
            }
        }
        catch(Exception e) {

        }
        return null;
    }

    /**
     * Maps each search item to a string map whose keys depend on type: team, player, user, league
     * or region. Every kind fills display_name, id, type, displayText, resultText, resultType and
     * resultTag. Items of any other type, or with a missing field, are dropped one at a time. The
     * list keeps only complete rows, in server order.
     */
    public static List<HashMap<String, String>> autocompleteData(String pReturned) throws JSONException {

        Object json = new JSONTokener(pReturned).nextValue();
        JSONObject mResult = (JSONObject) json;

        List<HashMap<String, String>> autocompleteValues = new ArrayList<HashMap<String, String>>();
        JSONArray mArray = mResult.getJSONArray("items");

        if (JSONUtil.hasElements(mArray)) {
            int len = mArray.length();
            for (int i = 0; i < len; i++) {
                HashMap<String, String> tempRow;
                try {

                    JSONObject myWantedJSONObject = mArray.getJSONObject(i);
                    String type = myWantedJSONObject.getString("type");
                    tempRow = new HashMap<String, String>();

                    if (type.equals("team")) {
                        tempRow.put("display_name", myWantedJSONObject.getString("display_name"));
                        tempRow.put("abbreviation", myWantedJSONObject.getString("abbreviation"));
                        tempRow.put("id", myWantedJSONObject.getString("id"));
                        tempRow.put("type", type);

                        tempRow.put("displayText", myWantedJSONObject.getString("single_name"));

                        tempRow.put("resultText", myWantedJSONObject.getString("display_name"));

                        // league_name is upper-cased for the tag. For example, display_name "New
                        // York Giants" with league "nfl" gives resultType "NFL" and resultTag "New
                        // York Giants (NFL)".
                        tempRow.put("resultType", (myWantedJSONObject.getString("league_name").toUpperCase()));

                        tempRow.put("resultTag", myWantedJSONObject.getString("display_name") + " (" + myWantedJSONObject.getString("league_name").toUpperCase() + ")");
                    }
                    else if (type.equals("player")) {
                        // The player label carries the team in parentheses, for example "Smith
                        // (NYG)". The same text is stored under both display_name and name.
                        String displayName = myWantedJSONObject.getString("display_name") + " (" + myWantedJSONObject.getString("team") + ")";
                        tempRow.put("display_name", displayName);
                        tempRow.put("name", displayName);

                        tempRow.put("displayText", myWantedJSONObject.getString("first") + " " + myWantedJSONObject.getString("last"));

                        tempRow.put("id", myWantedJSONObject.getString("id"));
                        tempRow.put("type", type);

                        tempRow.put("resultText", myWantedJSONObject.getString("display_name"));

                        tempRow.put("resultType", (myWantedJSONObject.getString("team")));
                        tempRow.put("resultTag", myWantedJSONObject.getString("display_name") + " (" + myWantedJSONObject.getString("team") + ")");
                    }
                    else if (type.equals("user")) {

                        tempRow.put("first", myWantedJSONObject.getString("first_name"));
                        tempRow.put("last", myWantedJSONObject.getString("last_name"));

                        tempRow.put("display_name", myWantedJSONObject.getString("display_name"));
                        tempRow.put("name", myWantedJSONObject.getString("display_name"));

                        tempRow.put("id", myWantedJSONObject.getString("id"));
                        tempRow.put("type", type);

                        tempRow.put("displayText", myWantedJSONObject.getString("first_name") + " " + myWantedJSONObject.getString("last_name"));

                        tempRow.put("resultText", myWantedJSONObject.getString("display_name"));

                        // Users always get the fixed resultType "OnSports". Their tag is the
                        // display name alone.
                        tempRow.put("resultType", ("OnSports"));
                        tempRow.put("resultTag", myWantedJSONObject.getString("display_name"));
                    }
                    else if (type.equals("league")) {
                        String displayName = myWantedJSONObject.getString("display_name");
                        tempRow.put("display_name", displayName);
                        tempRow.put("sport", myWantedJSONObject.getString("sport"));
                        tempRow.put("id", myWantedJSONObject.getString("id"));
                        tempRow.put("type", type);

                        tempRow.put("displayText", displayName);

                        // League result text and tag use the upper-cased name field, not
                        // display_name.
                        tempRow.put("resultText", myWantedJSONObject.getString("name").toUpperCase());

                        tempRow.put("resultType", (""));
                        tempRow.put("resultTag", myWantedJSONObject.getString("name").toUpperCase());
                    }
                    else if (type.equals("region")) {

                        tempRow.put("display_name", myWantedJSONObject.getString("city"));
                        tempRow.put("id", myWantedJSONObject.getString("id"));
                        tempRow.put("type", type);

                        tempRow.put("displayText", myWantedJSONObject.getString("city"));

                        tempRow.put("resultText", myWantedJSONObject.getString("city"));

                        tempRow.put("resultType", ("Region"));
                        tempRow.put("resultTag", myWantedJSONObject.getString("city"));
                    }
                    else {
                        tempRow = null;
                    }
                }
                catch (Exception e) {
                    tempRow = null;
                }

                if (tempRow != null) {
                    autocompleteValues.add(tempRow);
                }
            }
        }
        return autocompleteValues;
    }

    /**
     * Builds a ticker entry from the shareable object. Every error after tokenizing is swallowed,
     * so missing data keeps the TickerItem defaults. In particular, a missing shareable leaves
     * title "" rather than "Trending".
     */
    public static TickerItem tickerItem(String result) throws JSONException {
        Object json = new JSONTokener(result).nextValue();
        JSONObject mResult = (JSONObject) json;

        TickerItem tickerItem = new TickerItem();

        try {
            JSONObject shareable = mResult.getJSONObject("shareable");
            JSONObject photo = shareable.getJSONObject("photo");

            tickerItem.shareableId = shareable.getString("id");

            // Only photos with an img_id get an image. Asking for a 200-pixel crop makes
            // getImageUrl choose the thumb size when there is no direct img link.
            if (!photo.isNull("img_id")) {
                tickerItem.newsImageUrl = getImageUrl(photo, 200, true);
            }

            String headline = "Trending";

            try {
                JSONArray tags = shareable.getJSONArray("tags");

                boolean teamAdded = false;

                if (JSONUtil.hasElements(tags)) {
                    int len = tags.length();

                    // The first team tag wins. For example, tags [league "NFL", team "Giants"]
                    // give "Trending: Giants".
                    for (int i = 0; i < len; i++) {
                        JSONObject tag = tags.getJSONObject(i);

                        if (tag.getString("type").equals("team")) {
                            teamAdded = true;
                            headline = headline + ": " + tag.getString("display_name");
                            break;
                        }
                    }

                    //No team tag; use the first tag instead
                    if (!teamAdded) {
                        // Without any team tag, the first tag's display_name is used. hasElements
                        // has already guaranteed that index 0 exists.
                        JSONObject tag = tags.getJSONObject(0);
                        headline = headline + ": " + tag.getString("display_name");
                    }
                }
            }
            catch(Exception e) {

            }

            tickerItem.title = headline;
        }
        catch(Exception e) {

        }

        return tickerItem;
    }

    /**
     * Builds the home rows: for each league that has teams, a league row followed by its team
     * rows, then an AddTeamOldRow when the count is non-zero. As side effects it resets and may
     * set showFantasyNotification and fantasyAuthUrl, and it calls myprofile on the same string. A
     * failing league or team is logged in debug mode and skipped. A missing leagues array throws.
     */
    public static List<HomeListAdapter.HomeListRow> homeList(String result) throws JSONException {

        List<HomeListAdapter.HomeListRow> homeListData = new ArrayList<HomeListAdapter.HomeListRow>();
        List<HomeListAdapter.HomeListRow> emptyLeagues = new ArrayList<HomeListAdapter.HomeListRow>();

        Object json = new JSONTokener(result).nextValue();
        JSONObject mResult = (JSONObject) json;

        showFantasyNotification = false;

        int countFavorites;

        // countFavorites starts at 0 on the normal path but at 1 when user, fantasyproviders or a
        // provider field is missing. In that case the add-team row is appended even when no league
        // has teams.
        try {
            countFavorites = 0;

            JSONArray fantasyProviders = mResult.getJSONObject("user").getJSONArray("fantasyproviders");

            if (JSONUtil.hasElements(fantasyProviders)) {
                JSONObject provider = fantasyProviders.getJSONObject(0);

                // Only the first provider is considered. The prompt shows when that provider is
                // not authed and GlobalUtil.showFantasyNag() also returns true.
                showFantasyNotification = !provider.getBoolean("authed") && GlobalUtil.showFantasyNag();
                fantasyAuthUrl = provider.getString("url");
            }
        }
        catch(JSONException e) {
            countFavorites = 1;
        }

        JSONUtil.myprofile(result);

        JSONArray leagues = mResult.getJSONArray("leagues");
        int len = leagues.length();

        for (int i = 0; i < len; i++) {
            try {
                JSONObject league = leagues.getJSONObject(i);

                HomeListAdapter.LeagueOldRow leagueRow = new HomeListAdapter.LeagueOldRow();

                leagueRow.id = league.getString("id");

                String displayName = league.getString("display_name");
                String sport = league.getString("sport");

                // The league label joins display name and sport unless the two match. "NCAA" with
                // "Football" gives "NCAA Football", while "Golf" with "Golf" stays "Golf".
                if (sport.equals(displayName)) {
                    leagueRow.displayText = displayName;
                }
                else {
                    leagueRow.displayText = displayName + " " + sport;
                }

                JSONArray teams = league.getJSONArray("teams");
                int lenTeams = teams.length();

                // A league with an empty teams array adds no header row.
                if (lenTeams != 0) {
                    homeListData.add(leagueRow);
                }

                for (int j = 0; j < lenTeams; j++) {
                    // Counted before the team is parsed, so a team that fails below still counts
                    // toward the add-team row.
                    countFavorites++;

                    try {
                        JSONObject teamObj = teams.getJSONObject(j);

                        HomeListAdapter.TeamOldRow teamRow = new HomeListAdapter.TeamOldRow();

                        String type = teamObj.getString("type");

                        // Without a usable last_game, players show their team name in place of a
                        // score. Every other type is marked noGame.
                        try {
                            JSONObject gameObject = teamObj.getJSONObject("last_game");

                            // The score carries a trailing comma and space for the time shown
                            // after it, for example "NYG 21 - DAL 17, ".
                            teamRow.score = getScore(gameObject) + ", ";
                            teamRow.time = getTime(gameObject);
                            teamRow.gameLive = isLive(gameObject);
                        }
                        catch(Exception e) {
                            if (type.equals("player")) {
                                teamRow.score = teamObj.getString("team");
                                teamRow.time = "";
                                teamRow.gameLive = false;
                            }
                            else {
                                teamRow.noGame = true;
                            }
                        }

                        // Fantasy teams get subtype 8 and players get 6. Teams keep the TeamOldRow
                        // default.
                        if (type.equals("fantasyteam")) {
                            teamRow.subtype = 8;
                        }
                        else if (type.equals("player")) {
                            teamRow.subtype = 6;
                        }

                        // single_name is preferred when the key exists. Otherwise display_name is
                        // used.
                        if (teamObj.has("single_name")) {
                            teamRow.displayText = teamObj.getString("single_name");
                        }
                        else {
                            teamRow.displayText = teamObj.getString("display_name");
                        }

                        // news is required. A team without it throws JSONException and is skipped,
                        // even though its score was already parsed.
                        JSONObject newsObject = teamObj.getJSONObject("news");

                        teamRow.newsText = newsObject.getString("title");
                        teamRow.img = getImageUrl(newsObject, 150, true);
                        teamRow.id = teamObj.getString("id");

                        homeListData.add(teamRow);
                    }
                    catch(JSONException e) {
                        if (GlobalUtil.debugging) {
                            Log.e(LOG_TAG, e.getMessage());
                        }
                    }
                }
            }
            catch(JSONException e) {
                if (GlobalUtil.debugging) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }

        if (countFavorites != 0) {
            homeListData.add(new HomeListAdapter.AddTeamOldRow());
        }

        homeListData.addAll(emptyLeagues);

        return homeListData;
    }

    /**
     * Produces one row per league or fantasy-provider item. Other item types are skipped without a
     * row. A row missing any required field is logged in debug mode and dropped.
     */
    public static List<HomeSettings.LeagueSettingRow> homeSettings(String result) throws JSONException {

        List<HomeSettings.LeagueSettingRow> settingsList = new ArrayList<HomeSettings.LeagueSettingRow>();

        Object json = new JSONTokener(result).nextValue();
        JSONObject mResult = (JSONObject) json;

        JSONArray items = mResult.getJSONArray("items");
        int len = items.length();

        for (int i = 0; i < len; i++) {
            try {
                JSONObject item = items.getJSONObject(i);

                HomeSettings.LeagueSettingRow settingRow = new HomeSettings.LeagueSettingRow();

                if (item.getString("type").equals("league")) {
                    String displayName = item.getString("display_name");
                    String sport = item.getString("sport");

                    settingRow.id = item.getString("id");

                    if (sport.equals(displayName)) {
                        settingRow.displayText = displayName;
                    }
                    else {
                        settingRow.displayText = displayName + " " + sport;
                    }

                    // League rows store the league's actor field in stringType. Fantasy rows store
                    // the literal type "fantasyprovider".
                    settingRow.stringType = item.getString("actor");
                    settingRow.count = item.getInt("team_count");

                    settingsList.add(settingRow);
                }
                else if (item.getString("type").equals("fantasyprovider")) {
                    String displayName = item.getString("display_name");

                    settingRow.id = item.getString("id");
                    settingRow.authed = item.getBoolean("authed");
                    settingRow.url = item.getString("url");
                    settingRow.displayText = displayName;
                    settingRow.stringType = item.getString("type");
                    settingRow.count = item.getInt("team_count");
                    settingRow.fantasy = true;

                    settingsList.add(settingRow);
                }
            }
            catch(JSONException e) {
                if (GlobalUtil.debugging) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }

        return settingsList;
    }

    /**
     * Both constructors read a string resource from mApplication, so getSingletonObject must have
     * run first or construction fails. equals compares type, id and title. hashCode requires all
     * three to be non-null.
     */
    public static class PageItem {
        public Fragment fragment;
        public String type = "";
        public String id = "";
        public String title;

        public PageItem(String defaultType) {
            this.type = defaultType;
            this.title = JSONUtil.mApplication.getString(R.string.loadingTextForPager);
        }

        public PageItem() {
            this.type = "";
            this.title = JSONUtil.mApplication.getString(R.string.loadingTextForPager);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PageItem)) {
                return false;
            }

            PageItem other = (PageItem) o;

            return(EqualUtil.areEqual(this.type, other.type)
                    && EqualUtil.areEqual(this.id, other.id)
                    && EqualUtil.areEqual(this.title, other.title));
        }

        @Override
        public int hashCode() {
            return this.type.hashCode()+this.id.hashCode()+this.title.hashCode();
        }
    }

    /**
     * Builds pager tabs from pages. It sets defaultPagePosition to the position, among the pages
     * parsed, of the first page that has a default key. For example, pages A, B, C (default), D
     * give 2. With no default page, the position ends equal to the number of pages parsed. The
     * title is chosen in order of preference: last, then single_name, then display_name.
     */
    public static List<PageItem> pageTitles(String result) throws JSONException {

        defaultPagePosition = 0;

        List<PageItem> pageList = new ArrayList<PageItem>();

        Object json = new JSONTokener(result).nextValue();
        JSONObject mResult = (JSONObject) json;

        JSONArray pages = mResult.getJSONArray("pages");
        int len = pages.length();

        boolean defaultSeen = false;

        for (int i = 0; i < len; i++) {
            try {
                JSONObject page = pages.getJSONObject(i);

                PageItem pageItem = new PageItem();

                pageItem.title = page.getString("display_name");

                if (page.has("single_name")) {
                    pageItem.title = page.getString("single_name");
                }

                if (page.has("last")) {
                    pageItem.title = page.getString("last");
                }

                // Titles longer than 10 characters are cut to 10 plus "...", so "Philadelphia"
                // becomes "Philadelph...".
                if (pageItem.title.length() > 10) {
                    pageItem.title = pageItem.title.substring(0, 10) + "...";
                }

                pageItem.type = page.getString("type");
                // id is null when the key is missing or JSON null.
                pageItem.id = (String) JSONUtil.getSafe("id", page);

                // defaultSeen flips on the default page itself, before the increment below, so
                // that page does not count toward its own position.
                if (page.has("default")) {
                    defaultSeen = true;
                }

                if (!defaultSeen) {
                    defaultPagePosition++;
                }

                pageList.add(pageItem);
            }
            catch(JSONException e) {
                if (GlobalUtil.debugging) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }

        return pageList;
    }

    /**
     * Same walk as pageTitles, but over the options array. type holds each option's url and id
     * stays "". It also resets defaultPagePosition, so whichever of the two methods ran last owns
     * that value.
     */
    public static List<PageItem> channelPages(String result) throws JSONException {

        defaultPagePosition = 0;

        List<PageItem> pageList = new ArrayList<PageItem>();

        Object json = new JSONTokener(result).nextValue();
        JSONObject mResult = (JSONObject) json;

        JSONArray pages = mResult.getJSONArray("options");
        int len = pages.length();

        boolean defaultSeen = false;

        for (int i = 0; i < len; i++) {
            try {
                JSONObject page = pages.getJSONObject(i);

                PageItem pageItem = new PageItem();

                pageItem.title = page.getString("display_name");

                if (page.has("single_name")) {
                    pageItem.title = page.getString("single_name");
                }

                if (page.has("last")) {
                    pageItem.title = page.getString("last");
                }

                if (pageItem.title.length() > 10) {
                    pageItem.title = pageItem.title.substring(0, 10) + "...";
                }

                pageItem.type = page.getString("url");

                if (page.has("default")) {
                    defaultSeen = true;
                }

                if (!defaultSeen) {
                    defaultPagePosition++;
                }

                pageList.add(pageItem);
            }
            catch(JSONException e) {
                if (GlobalUtil.debugging) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }

        return pageList;
    }

    /**
     * Formats "ABBR score - ABBR score" using requestTeamData. A team without a score shows "--",
     * as in "NYG 21 - DAL --". Returns "" if either team object is missing. The maps passed in are
     * filled and then discarded.
     */
    private static String getScore(JSONObject gameObject) {
        String score = "";

        try {
            TeamScoreData team1DataPackage = requestTeamData("team1", gameObject.getJSONObject("team1"), new HashMap<String, Object>());
            TeamScoreData team2DataPackage = requestTeamData("team2", gameObject.getJSONObject("team2"), new HashMap<String, Object>());

            score = team1DataPackage.abbreviation + " " + team1DataPackage.score + " - " + team2DataPackage.abbreviation + " " + team2DataPackage.score;
        }
        catch(JSONException e) {
            if (GlobalUtil.debugging) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        return score;
    }

    /**
     * A Final game shows the DateUtil game date followed by gametime. Any other status shows
     * gametime with its commas removed, so "Q3, 5:12" becomes "Q3 5:12". Any failure returns "".
     */
    private static String getTime(JSONObject gameObject) {
        String time = "";

        try {
            if (gameObject.getString("gamestatus").equals("Final")) {
                time = DateUtil.returnGameDate(gameObject.getInt("ts")) + " " + gameObject.getString("gametime");
            }
            else {
                time = gameObject.getString("gametime").replace(",", "");
            }
        }
        catch(Exception e) {

        }

        return time;
    }

    /**
     * Like getTime, except that a Final game shows only the date, without gametime.
     */
    private static String getTimeIfLive(JSONObject gameObject) {
        String time = "";

        try {
            if (gameObject.getString("gamestatus").equals("Final")) {
                time = DateUtil.returnGameDate(gameObject.getInt("ts"));
            }
            else {
                time = gameObject.getString("gametime").replace(",", "");
            }
        }
        catch(Exception e) {

        }

        return time;
    }

    /**
     * True only when gamestatus is exactly "In-Progress". A missing status gives false.
     */
    private static Boolean isLive(JSONObject gameObject) {
        try {
            if (gameObject.getString("gamestatus").equals("In-Progress")) {
                return true;
            }
        }
        catch(Exception e) {

        }

        return false;
    }

    /**
     * teamArray maps each display name to its favorited flag. A repeated display name keeps the
     * flag of the last item.
     */
    public static class LeagueData {
        public List<TeamInLeagueList> list;

        public HashMap<String, Boolean> teamArray;
    }

    public static class TeamInLeagueList {
        public String displayName;
        public String name;
        public String id;
        public String stringType;
        public boolean favorited;
        /**
         * Turned on by leagueList whenever the live_photos key exists, whatever its value.
         */
        public Boolean livePhotos = false;
    }

    /**
     * Builds a league's team list plus a lookup of favorited flags. Items missing display_name,
     * type or id are skipped without notice. favorited is optional, and an item without it stays
     * out of teamArray. teamArray is written before id is read, so an item lacking id can appear
     * in teamArray but not in list.
     */
    public static LeagueData leagueList(String pReturned) throws JSONException {

        LeagueData returnedData = new LeagueData();

        List<TeamInLeagueList> returningValues = new ArrayList<TeamInLeagueList>();

        Object json = new JSONTokener(pReturned).nextValue();
        JSONObject mResult = (JSONObject) json;

        JSONArray mArray = mResult.getJSONArray("items");
        int len = mArray.length();

        returnedData.teamArray = new HashMap<String, Boolean>();

        for (int i = 0; i < len; i++) {

            try {
                JSONObject mTeam = mArray.getJSONObject(i);
                TeamInLeagueList mValues = new TeamInLeagueList();

                String displayName = mTeam.getString("display_name");
                mValues.displayName = displayName;

                mValues.name = (String) JSONUtil.getSafe("single_name", mTeam);

                if (mTeam.has("live_photos")) {
                    mValues.livePhotos = true;
                }

                // name falls back to displayName when single_name is missing or null.
                if (mValues.name == null) {
                    mValues.name = mValues.displayName;
                }
                mValues.stringType = mTeam.getString("type");

                try {
                    mValues.favorited = mTeam.getBoolean("favorited");
                    returnedData.teamArray.put(displayName, mValues.favorited);
                }
                catch(Exception e) {

                }

                mValues.id = mTeam.getString("id");

                returningValues.add(mValues);
            }
            catch (Exception e) {

            }

        }

        returnedData.list = returningValues;

        return returnedData;

    }

    /**
     * Returns false for malformed JSON or a missing or non-boolean live_games.
     */
    public static boolean liveGameStatus(String returned) {
        boolean liveGameReturning = false;
        try {
            Object json = new JSONTokener(returned).nextValue();
            JSONObject mResult = (JSONObject) json;

            liveGameReturning = mResult.getBoolean("live_games");
        }
        catch(JSONException e) {
        }

        return liveGameReturning;
    }

    /**
     * Defaults used when getDefaultImage stops early. actorType starts as "team", so the defaults
     * look like a team actor.
     */
    public static class DefaultImage {
        public String imageId = "";
        public String actorId = "";
        public String actorType = "team";
        public String actorTitle = "";
    }

    /**
     * Fields are filled in order, and a JSONException stops at that point. A missing actor, for
     * example, keeps imageId but leaves the actor defaults.
     */
    public static DefaultImage getDefaultImage(String returned) {
        DefaultImage returningValue = new DefaultImage();

        Object json;
        try {
            json = new JSONTokener(returned).nextValue();

            JSONObject mResult = (JSONObject) json;

            returningValue.imageId = mResult.getString("image_id");

            JSONObject actor = mResult.getJSONObject("actor");

            returningValue.actorId = actor.getString("id");
            returningValue.actorType = actor.getString("type");

            // Players are titled by last name. Every other actor type uses name.
            if (returningValue.actorType.equals("player")) {
                returningValue.actorTitle = actor.getString("last");
            }
            else {
                returningValue.actorTitle = actor.getString("name");
            }
        }
        catch (JSONException e) {

        }

        return returningValue;
    }

    /**
     * Returns the id of the first element of a top-level array. It returns "" for an empty array,
     * a non-array response or any other failure.
     */
    public static String getSingleImage(String returned) {
        String imgId = "";

        Object json;
        try {
            json = new JSONTokener(returned).nextValue();

            JSONArray mResult = (JSONArray) json;

            JSONObject imageObject = mResult.getJSONObject(0);
            imgId = imageObject.getString("id");
        }
        catch (Exception e) {

        }

        return imgId;
    }

    public static class ImageDetail {
        public String caption;
        public String name;
        public String time;
        public String teamName;
        public String actorId;
        public String actorType;
        public boolean isLive = false;
    }

    /**
     * Builds the caption block for an image. With a game, name is the upper-cased score line and
     * time the upper-cased getTime text. Without a game, name and teamName are both the
     * upper-cased actor name, and time is the actor's ts rendered as a game date. Players use
     * display_name; every other actor type uses name.
     */
    public static ImageDetail getDefaultText(String returned) {
        ImageDetail returningValue = new ImageDetail();

        Object json;
        try {
            json = new JSONTokener(returned).nextValue();

            JSONObject mResult = (JSONObject) json;

            returningValue.caption = mResult.getString("caption");

            // getSafe returns null when game is absent or JSON null, which selects the actor-only
            // branch below.
            JSONObject gameObject = (JSONObject) JSONUtil.getSafe("game", mResult);

            if (gameObject != null) {
                returningValue.name = JSONUtil.getScore(gameObject).toUpperCase();
                returningValue.time = JSONUtil.getTime(gameObject).toUpperCase();
                returningValue.isLive = JSONUtil.isLive(gameObject);

                JSONObject gameActor = (JSONObject) JSONUtil.getSafe("actor", mResult);

                if (gameActor != null) {
                    returningValue.actorId = gameActor.getString("id");
                    returningValue.actorType = gameActor.getString("type");

                    if (gameActor.getString("type").equals("player")) {
                        returningValue.teamName = gameActor.getString("display_name");
                    }
                    else {
                        returningValue.teamName = gameActor.getString("name");
                    }
                }

            }
            else {
                JSONObject gameActor = (JSONObject) JSONUtil.getSafe("actor", mResult);
                if (gameActor != null) {
                    if (gameActor.getString("type").equals("player")) {
                        returningValue.name = gameActor.getString("display_name");
                    }
                    else {
                        returningValue.name = gameActor.getString("name");
                    }

                    returningValue.name = returningValue.name.toUpperCase();
                    returningValue.teamName = returningValue.name;

                    returningValue.time = DateUtil.returnGameDate(gameActor.getInt("ts"));

                    returningValue.actorId = gameActor.getString("id");
                    returningValue.actorType = gameActor.getString("type");
                }

            }

        }
        catch (JSONException e) {
            //No default text
        }

        return returningValue;
    }

    /**
     * Chooses a notification type. 4 is the add-team prompt. 3 means no notifications or a parse
     * error. 1 is a single plain notification and 2 is several. 0 is set only when a single
     * profile notification carries points. The prompt branch never parses result. It applies only
     * when not called from the service, while in the home screen, and when both nag checks pass.
     */
    public static GlobalUtil.Notification notification(String result, boolean fromService, boolean inHome, Service context) {

        GlobalUtil.Notification notification = new GlobalUtil.Notification();

        try {
            if (!fromService && inHome && GlobalUtil.showAddTeamNag() && showAddTeamNag) {
                notification.type = 4;
            }
            else {
                Object json = new JSONTokener(result).nextValue();
                JSONObject mResult = (JSONObject) json;

                notification.notificationCount = mResult.getInt("notifications");

                switch(notification.notificationCount) {
                    //No new notifications
                    case 0:
                        notification.type = 3;
                        break;

                    //Only one new notification; show the content of that notification
                    case 1:
                        // A single notification with no most_recent leaves only notificationCount
                        // set.
                        if (mResult.has("most_recent") && !mResult.isNull("most_recent")) {
                            JSONObject mostRecent = mResult.getJSONObject("most_recent");

                            //Is it a regular notification or does it have user data?
                            if (mostRecent.has("profile")) {

                                // Profile notifications show the sender's picture and begin the
                                // text with the sender's first name.
                                UserObject newUserObject = getUserObject(mostRecent.getJSONObject("profile"));

                                notification.img = newUserObject.profilePictureUrl;
                                notification.hasImage = true;
                                notification.notificationText = newUserObject.firstName + " " + mostRecent.getString("meta_text");
                                notification.hasNotificationText = true;

                                String highlightedtype = mostRecent.getString("type");
                                if (highlightedtype.equals("comment")) {
                                    notification.isComment = true;
                                }
                                if (highlightedtype.equals("commentvote")) {
                                    notification.isCommentVote = true;
                                    notification.commentId = mostRecent.getString("comment_id");
                                }

                                if (mostRecent.has("points")) {
                                    // points 5 gives "+5pt" and switches the type to 0.
                                    notification.pointsAdded = "+" + mostRecent.getInt("points") + "pt";
                                    notification.type = 0;
                                    notification.hasPoints = true;

                                }


                                notification.shareableId = mostRecent.getString("shareable_id");
                            }
                            else {
                                notification.notificationText = mostRecent.getString("meta_text");

                                notification.shareableId = mostRecent.getString("shareable_id");

                                notification.type = 1;
                            }
                        }
                        break;

                    //More than 1 update
                    default:
                        //Set notification to 'notification.notificationCount notifications'
                        if (mApplication != null) {
                            // The text is two resource strings around the count, for example part1
                            // + " 3 " + part2. The application context is preferred over the
                            // service context passed in.
                            notification.notificationText = mApplication.getString(R.string.multipleNoficationTextPart1) +
                                                            " " + notification.notificationCount + " " +
                                                            mApplication.getString(R.string.multipleNoficationTextPart2);
                        }
                        else if (context != null) {
                            notification.notificationText = context.getString(R.string.multipleNoficationTextPart1) +
                                                            " " + notification.notificationCount + " " +
                                                            context.getString(R.string.multipleNoficationTextPart2);
                        }
                        notification.hasNotificationText = true;

                        notification.type = 2;
                        break;


                }
            }

        }
        catch (JSONException e) {
            notification.type = 3;
        }

        return notification;
    }

    /**
     * Returns 0 when notifications is missing or the JSON is malformed.
     */
    public static int notificationCount(String result) {
        int count = 0;

        try {
            Object json = new JSONTokener(result).nextValue();
            JSONObject mResult = (JSONObject) json;

            count = mResult.getInt("notifications");
        }
        catch (JSONException e) {
            //No new notifications
        }

        return count;
    }

    /**
     * Picks an image URL. In cropped mode with no direct img link, the server path uses size thumb
     * up to 200 px, square up to 320 and landscape above that. With a link, it appends "=s" and
     * the width. In uncropped mode it uses the server full image when img_full is absent, or
     * img_full with a scaled size. Failures fall back to the server landscape path, and to "" if
     * img_id is missing too.
     */
    private static String getImageUrl(JSONObject imageObject, int width, boolean crop) throws JSONException {
        String url = "";

        try {
            try {
                if (crop) {
                    if (imageObject.isNull("img")) {
                        String imagesize = "landscape";
                        if (width <= 200) {
                            imagesize = "thumb";
                        }
                        else if (width <= 320) {
                            imagesize = "square";
                        }
                        url = GlobalUtil.BASE_URL + "image/" + imagesize + "/" + imageObject.getString("img_id");
                    }
                    else {
                        url = imageObject.getString("img") + "=s" + width;
                    }
                }
                else if (imageObject.isNull("img_full")) {
                    url = GlobalUtil.BASE_URL + "image/full/" + imageObject.getString("img_id");
                }
                else {
                    // Uncropped sizing: a source narrower than the request keeps its own width. A
                    // portrait source scales the request by its height-to-width ratio, so 720
                    // requested for 1000x1500 gives 1080. A 600x900 source gives 600 because it is
                    // narrower.
                    int imageWidth = imageObject.getInt("width");
                    int imageHeight = imageObject.getInt("height");
                    int newWidth = width;

                    if (imageWidth < width) {
                        newWidth = imageWidth;
                    }
                    else if (imageWidth < imageHeight) {
                        newWidth = Math.round(((float) width / (float)imageWidth) * imageHeight);
                    }

                    url = imageObject.getString("img_full") + "=s" + newWidth;
                }
            }
            catch(Exception e) {
                //Fall back to the landscape image
                url = GlobalUtil.BASE_URL + "image/landscape/" + imageObject.getString("img_id");
            }
        }
        catch(Exception e) {
            //Image doesn't exist for some reason
        }

        return url;
    }

    /**
     * Parses the string and passes the object to getGameTitle, so "" comes back for any response
     * without a usable game.
     */
    public static String gameFeedTitle(String result) throws JSONException {
        Object json = new JSONTokener(result).nextValue();
        JSONObject mResult = (JSONObject) json;

        return getGameTitle(mResult);
    }

    /**
     * Returns the abbreviated score, or "A @ B" for an unscored game, from makeGameString. A live
     * game gets ", gametime" appended, as in "NYG 21 - DAL 17, Q4 2:00". Returns "" without a game
     * or on any error.
     */
    public static String getGameTitle(JSONObject mResult) {
        String title = "";

        try {
            JSONObject gameObject = mResult.getJSONObject("game");

            JSONObject team1 = gameObject.getJSONObject("team1");
            JSONObject team2 = gameObject.getJSONObject("team2");

            String gameTime = "";

            if (gameObject.getString("gamestatus").equals("In-Progress")) {
                gameTime = ", " + gameObject.getString("gametime");
            }

            title = makeGameString(team1, team2, null, new HashMap<String, Object>(), true) + gameTime;
        }
        catch(Exception e) {

        }

        return title;
    }

    /**
     * gameListStopPosition is a row position that gameListData computes only for the date-grouped
     * layout. It stays 0 otherwise.
     */
    public static class GameListData {
        public List<GameListAdapter.GameListRow> list;
        public int gameListStopPosition = 0;
    }

    /**
     * Thrown by findFriends when both friend arrays are empty or missing.
     */
    public static class NoFriendsFoundException extends Exception {

    }

    /**
     * Handles two layouts. games is a flat list under relative-date section rows, while leagues is
     * a list of leagues, each under a display-name section row. Only the date layout sets
     * gameListStopPosition. In the league layout a single bad game throws out of the method,
     * whereas the date layout skips it. An empty games array returns an empty list.
     */
    public static GameListData gameListData(String result, String type) throws JSONException {

        GameListData gameListData = new GameListData();

        List<GameListAdapter.GameListRow> gameList = new ArrayList<GameListAdapter.GameListRow>();
        Object json = new JSONTokener(result).nextValue();

        JSONObject mResult = (JSONObject) json;

        boolean beforeTodaySeen = false;
        boolean liveGameSeen = false;

        if (mResult.has("games")) {

            JSONArray games = mResult.getJSONArray("games");

            //Games grouped by date
            if (JSONUtil.hasElements(games)) {
                int len = games.length();
                int countElementsAdded = 0;

                String currentRelativeTime = "";

                for (int i = 0; i < len; i++) {
                    try {
                        JSONObject gameObject = games.getJSONObject(i);
                        int ts = gameObject.getInt("ts");

                        String relativeTime = DateUtil.returnRelativeDate(ts);

                        // A new section starts whenever the relative date label changes. Games
                        // arriving out of ts order would therefore repeat headers for the same
                        // label.
                        if (!currentRelativeTime.equals(relativeTime)) {
                            GameListAdapter.SectionRow sectionRow = new GameListAdapter.SectionRow();
                            sectionRow.sectionHeader = relativeTime;

                            //Live lists don't show the date header
                            if (!type.equals("live")) {
                                // For type "live" no header row is added and the counter is not
                                // bumped. This keeps the computed positions aligned with the rows
                                // actually in the list.
                                countElementsAdded++;
                                gameList.add(sectionRow);
                            }

                            currentRelativeTime = relativeTime;

                            // The stop position points at the Today header. Rows [Yesterday
                            // header, game, Today header] give countElementsAdded 3 and a stop of
                            // 2.
                            if (currentRelativeTime.equals("Today")) {
                                beforeTodaySeen = true;
                                gameListData.gameListStopPosition = countElementsAdded-1;
                            }

                            //We've seen a date before today
                            if (!beforeTodaySeen && DateUtil.beforeToday(ts)) {
                                // When no Today header has come first, the first section dated
                                // before today points the stop position at its own header.
                                // beforeTodaySeen keeps later past sections from moving it.
                                gameListData.gameListStopPosition = countElementsAdded-1;
                                beforeTodaySeen = true;
                            }
                        }

                        Game gameRow = new Game();

                        gameRow.discussionStart = gameObject.getInt("discussion_start");
                        gameRow.id = gameObject.getString("id");

                        try {
                            JSONArray newsArray = gameObject.getJSONArray("news");
                            JSONObject imageObject = newsArray.getJSONObject(0);

                            gameRow.img = getImageUrl(imageObject, 150, true);
                        }
                        catch(JSONException e) {
                            Log.d(LOG_TAG, "No news Object found");
                        }

                        JSONObject team1Object = gameObject.getJSONObject("team1");
                        JSONObject team2Object = gameObject.getJSONObject("team2");

                        TeamScoreData team1DataPackage = requestTeamData("team1", team1Object, null);
                        TeamScoreData team2DataPackage = requestTeamData("team2", team2Object, null);

                        gameRow.team1Name = team1DataPackage.name;
                        gameRow.team2Name = team2DataPackage.name;

                        gameRow.team1Score = team1DataPackage.score;
                        gameRow.team2Score = team2DataPackage.score;

                        // Only team1's league is checked. For ncaab or ncaaf, both names are
                        // swapped for abbreviations.
                        if (team1DataPackage.useAbbreviation()) {
                            gameRow.team1Name = team1DataPackage.abbreviation;
                            gameRow.team2Name = team2DataPackage.abbreviation;
                        }

                        String gameStatus = gameObject.getString("gamestatus");

                        if (gameStatus.equals("Final")) {
                            gameRow.gameTime = gameObject.getString("gametime").replace(",", "");
                        }
                        else if (gameStatus.equals("In-Progress")) {
                            gameRow.gameTime = gameObject.getString("gametime").replace(",", "");
                            gameRow.liveGame = true;

                            if (beforeTodaySeen && !liveGameSeen) {
                                liveGameSeen = true;
                                // The first live game after that point moves the stop onto the
                                // game itself. [Today header, live game] gives 0 for the header
                                // and then 1, the game's index.
                                gameListData.gameListStopPosition = countElementsAdded;
                            }
                        }
                        else {
                            // Scheduled games show DateUtil.returnGameTime(ts) instead of the
                            // server's gametime text.
                            gameRow.gameTime = DateUtil.returnGameTime(ts);
                        }

                        gameRow.gameStatus = gameObject.getString("gamestatus");

                        // answer_count and comment_count are optional together. If comment_count
                        // alone is missing, answerCount is kept.
                        try {
                            gameRow.answerCount = gameObject.getInt("answer_count");
                            gameRow.commentCount = gameObject.getInt("comment_count");
                        }
                        catch(Exception e) {

                        }

                        countElementsAdded++;
                        gameList.add(gameRow);
                    }
                    catch(Exception e) {

                    }
                }
                gameListData.list = gameList;

                return gameListData;
            }
        }
        else if (mResult.has("leagues")) {
            //Games grouped by league

            JSONArray gameLeagues = mResult.getJSONArray("leagues");

            if (JSONUtil.hasElements(gameLeagues)) {
                int len = gameLeagues.length();

                for (int i = 0; i < len; i++) {
                    // Unlike the date layout, no per-game try surrounds this loop. Any missing
                    // field in a league or game throws out of gameListData.
                    JSONObject gameLeagueObject = gameLeagues.getJSONObject(i);

                    JSONArray games = gameLeagueObject.getJSONArray("games");

                    if (JSONUtil.hasElements(games)) {
                        GameListAdapter.SectionRow sectionRow = new GameListAdapter.SectionRow();
                        sectionRow.sectionHeader = gameLeagueObject.getString("display_name");
                        gameList.add(sectionRow);

                        int length = games.length();

                        for (int j = 0; j < length; j++) {

                            JSONObject gameObject = games.getJSONObject(j);

                            int ts = gameObject.getInt("ts");

                            Game gameListRow = new Game();

                            gameListRow.discussionStart = gameObject.getInt("discussion_start");
                            gameListRow.id = gameObject.getString("id");

                            try {
                                JSONArray newsArray = gameObject.getJSONArray("news");
                                JSONObject imageObject = newsArray.getJSONObject(0);

                                gameListRow.img = getImageUrl(imageObject, 150, true);
                            }
                            catch(JSONException e) {
                                Log.d(LOG_TAG, "No news Object found");
                            }

                            JSONObject team1Object = gameObject.getJSONObject("team1");
                            JSONObject team2Object = gameObject.getJSONObject("team2");

                            TeamScoreData team1DataPackage = requestTeamData("team1", team1Object, null);
                            TeamScoreData team2DataPackage = requestTeamData("team2", team2Object, null);

                            gameListRow.team1Name = team1DataPackage.name;
                            gameListRow.team2Name = team2DataPackage.name;

                            gameListRow.team1Score = team1DataPackage.score;
                            gameListRow.team2Score = team2DataPackage.score;

                            if (team1DataPackage.useAbbreviation()) {
                                gameListRow.team1Name = team1DataPackage.abbreviation;
                                gameListRow.team2Name = team2DataPackage.abbreviation;
                            }

                            String gameStatus = gameObject.getString("gamestatus");

                            if (gameStatus.equals("Final")) {
                                gameListRow.gameTime = gameObject.getString("gametime").replace(",", "");
                            }
                            else if (gameStatus.equals("In-Progress")) {
                                gameListRow.gameTime = gameObject.getString("gametime").replace(",", "");
                                gameListRow.liveGame = true;

                                if (beforeTodaySeen && !liveGameSeen) {
                                    liveGameSeen = true;
                                }
                            }
                            else {
                                gameListRow.gameTime = DateUtil.returnGameTime(ts);
                            }

                            gameListRow.gameStatus = gameObject.getString("gamestatus");

                            try {
                                gameListRow.answerCount = gameObject.getInt("answer_count");
                                gameListRow.commentCount = gameObject.getInt("comment_count");
                            }
                            catch(Exception e) {

                            }

                            gameList.add(gameListRow);
                        }
                    }
                }
            }
        }

        gameListData.list = gameList;

        return gameListData;
    }

    /**
     * The constructor sets the row type to GameListAdapter.GAME. equals compares names, scores,
     * live flag, counts, discussionStart and status, but ignores id, img and gameTime.
     */
    public static class Game extends GameListAdapter.GameListRow {
        public String id = "";
        public String img = "";

        public String team1Name = "";
        public String team2Name = "";

        public String gameTime = "";
        public String gameStatus = "";
        public boolean liveGame = false;

        public String team1Score = "";
        public String team2Score = "";

        public int discussionStart = 0;

        public int answerCount = 0;
        public int commentCount = 0;

        public boolean gameLive = false;

        public Game() {
            this.type = GameListAdapter.GAME;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Game)){
                return false;
            }

            Game thiz = (Game)o;

            return(EqualUtil.areEqual(this.team1Name, thiz.team1Name)
                    && EqualUtil.areEqual(this.team1Score, thiz.team1Score)
                    && EqualUtil.areEqual(this.team2Name, thiz.team2Name)
                    && EqualUtil.areEqual(this.team2Score, thiz.team2Score)
                    && EqualUtil.areEqual(this.liveGame, thiz.liveGame)
                    && EqualUtil.areEqual(this.answerCount, thiz.answerCount)
                    && EqualUtil.areEqual(this.commentCount, thiz.commentCount)
                    && EqualUtil.areEqual(this.discussionStart, thiz.discussionStart)
                    && EqualUtil.areEqual(this.gameStatus, thiz.gameStatus));
        }

        @Override
        public int hashCode() {
            int r =  this.team1Name.hashCode()+this.team2Score.hashCode()+this.team2Name.hashCode();
                r += this.team2Score.hashCode();

           r +=  (this.liveGame ? 1 : 2)+this.answerCount+this.commentCount+this.discussionStart+this.gameStatus.hashCode();

           return r;
        }
    }

    /**
     * Result of socialNewsFeedData. cursor comes from the response when present, and
     * notificationPosition is the row position the parser computes.
     */
    public static class SocialFeedData {
        public List<NewsFeedAdapter.NewsFeedRow> list;

        public String gameScore;
        public int notificationPosition;

        public String userName = "";

        public String cursor = null;

        public boolean favoritedStatus = false;

        public int favoriteCount = 0;
    }

    /**
     * Builds a profile or activity feed. Unless isUpdate is set, header sections come first in a
     * fixed order: cover story, profile, leaderboard, favorites, following, followers, then an
     * activity header. Each photo then adds a news or game row. A missing photos array throws
     * after the headers have been built.
     */
    public static SocialFeedData socialNewsFeedData(String result, boolean internal, boolean isUpdate) throws JSONException {

        SocialFeedData newsFeedData = new SocialFeedData();
        // Starts at 2. Each profile, leaderboard, favorites and follow row added below bumps it.
        // The cover story, blank spaces and activity header do not.
        newsFeedData.notificationPosition = 2;

        List<NewsFeedAdapter.NewsFeedRow> newsFeed = new ArrayList<NewsFeedAdapter.NewsFeedRow>();
        // Assigned before any parsing because extractSocialPhotoData appends through
        // socialFeedData.list.
        newsFeedData.list = newsFeed;

        Object json = new JSONTokener(result).nextValue();

        JSONObject mResult = (JSONObject) json;
        newsFeedData.cursor = (String) getSafe("cursor", mResult);

        try {
            newsFeedData.favoritedStatus = mResult.getBoolean("favorited");
        }
        catch(JSONException e) {

        }

        // gameScore is "" unless the response carries a game object.
        newsFeedData.gameScore = getGameTitle(mResult);

        try {
            JSONObject user = mResult.getJSONObject("user");
            newsFeedData.userName = user.getString("display_name");
        }
        catch (Exception e) {

        }

        if (!isUpdate) {
            if (mResult.has("cover_story")) {
                try {
                    JSONObject coverObject = mResult.getJSONObject("cover_story");

                    NewsFeedAdapter.CoverItem cover = new NewsFeedAdapter.CoverItem();

                    // extractSocialPhotoData adds the cover row itself, and only when its photo
                    // type is poster, tweet or news.
                    extractSocialPhotoData(cover, coverObject, newsFeedData);
                }
                catch(Exception e) {

                }
            }

            if (mResult.has("user")) {
                try {

                    NewsFeedAdapter.ProfileNameRow profileRow = new NewsFeedAdapter.ProfileNameRow();

                    JSONObject user = mResult.getJSONObject("user");

                    UserObject userValues = getUserObject(user);

                    profileRow.displayName = userValues.displayName;
                    profileRow.img = userValues.profilePictureUrl;
                    profileRow.id = userValues.id;
                    profileRow.me = internal;

                    profileRow.pointCount = user.getInt("points");

                    profileRow.following = newsFeedData.favoritedStatus;

                    // count is the number of keys in complete_profile. completed counts how many
                    // of the five flags are true, and each flag is also true when the matching
                    // local GlobalUtil flag is set. For example, with five keys, a profile picture
                    // and twitter done give completed 2 of count 5.
                    if (user.has("complete_profile")) {
                        profileRow.completeProfileProgress = user.getInt("completed");

                        JSONObject completeProfile = user.getJSONObject("complete_profile");

                        int count = completeProfile.length();
                        int complete = 0;

                        profileRow.profilePic = completeProfile.getBoolean("profile_pic");
                        profileRow.profilePic = profileRow.profilePic || GlobalUtil.pictureAdded;

                        if (profileRow.profilePic) {
                            complete++;
                        }

                        profileRow.addFriends = completeProfile.getBoolean("friends");

                        if (profileRow.addFriends) {
                            complete++;
                        }

                        profileRow.twitter = completeProfile.getBoolean("twitter");
                        profileRow.twitter = profileRow.twitter || GlobalUtil.twitterAuthed;

                        if (profileRow.twitter) {
                            complete++;
                        }

                        profileRow.facebook = completeProfile.getBoolean("facebook");
                        profileRow.facebook = profileRow.facebook || GlobalUtil.facebookAuthed;

                        if (profileRow.facebook) {
                            complete++;
                        }

                        profileRow.addTeams = completeProfile.getBoolean("teams");

                        if (profileRow.addTeams) {
                            complete++;
                        }

                        profileRow.count = count;
                        profileRow.completed = complete;
                    }

                    newsFeedData.notificationPosition++;
                    newsFeed.add(profileRow);
                }
                catch(Exception e) {

                }
            }

            if (mResult.has("leaderboard")) {
                try {
                    NewsFeedAdapter.LeaderboardHeader leaderboard = new NewsFeedAdapter.LeaderboardHeader();
                    newsFeed.add(leaderboard);
                    newsFeedData.notificationPosition++;

                    JSONArray objects = mResult.getJSONArray("leaderboard");


                    if (JSONUtil.hasElements(objects)) {
                        int length = objects.length();

                        for (int i = 0; i < length; i++) {
                            try {
                                JSONObject object = objects.getJSONObject(i);

                                NewsFeedAdapter.LeaderboardEntry entry = new NewsFeedAdapter.LeaderboardEntry();

                                entry.ranking = object.getInt("ranking");
                                entry.name = object.getString("display_name");
                                entry.points = object.getInt("points");

                                // The last leaderboard entry and the last favorite team are
                                // flagged so the adapter can close the group.
                                if (i == length-1) {
                                    entry.last = true;
                                }

                                newsFeed.add(entry);
                                newsFeedData.notificationPosition++;
                            }
                            catch(Exception e) {

                            }
                        }

                        newsFeed.add(new NewsFeedAdapter.BlankSpace());
                    }
                }
                catch(Exception e) {

                }
            }

            if (mResult.has("favorites")) {
                try {
                    NewsFeedAdapter.AddTeamsHeader addTeams = new NewsFeedAdapter.AddTeamsHeader();

                    JSONObject favorites = mResult.getJSONObject("favorites");

                    addTeams.count = favorites.getInt("count");
                    addTeams.me = internal;

                    newsFeedData.notificationPosition++;
                    newsFeed.add(addTeams);

                    JSONArray objects = favorites.getJSONArray("objects");

                    if (JSONUtil.hasElements(objects)) {
                        int length = objects.length();

                        for (int i = 0; i < length; i++) {

                            NewsFeedAdapter.TeamAdded team = new NewsFeedAdapter.TeamAdded();

                            JSONObject object = objects.getJSONObject(i);

                            if (object.has("single_name")) {
                                team.displayName = object.getString("single_name");
                            }
                            else {
                                team.displayName = object.getString("display_name");
                            }

                            team.points = object.getInt("points");
                            team.reports = object.getInt("reports");

                            team.me = internal;

                            if (i == length-1) {
                                team.last = true;
                            }

                            newsFeedData.notificationPosition++;
                            newsFeed.add(team);
                        }

                        newsFeed.add(new NewsFeedAdapter.BlankSpace());
                    }
                    else {
                        // With no favorite objects, internal selects the ADD_TEAM placeholder;
                        // otherwise NO_TEAMS_ADDED is used.
                        NewsFeedAdapter.Empty empty = new NewsFeedAdapter.Empty();
                        if (internal) {
                            empty.value = NewsFeedAdapter.Empty.ADD_TEAM;
                        }
                        else {
                            empty.value = NewsFeedAdapter.Empty.NO_TEAMS_ADDED;
                        }

                        newsFeedData.notificationPosition++;
                        newsFeed.add(empty);
                    }
                }
                catch(Exception e) {

                }
            }
            if (mResult.has("following")) {
                try {
                    NewsFeedAdapter.FollowHeader followHeader = new NewsFeedAdapter.FollowHeader();

                    JSONObject following = mResult.getJSONObject("following");
                    JSONArray objects = following.getJSONArray("objects");

                    followHeader.subtype = NewsFeedAdapter.FollowHeader.FOLLOWING;
                    followHeader.count = following.getInt("count");
                    followHeader.me = internal;
                    // The header's empty flag mirrors whether the objects array has any elements.
                    followHeader.empty = !JSONUtil.hasElements(objects);

                    newsFeedData.notificationPosition++;
                    newsFeed.add(followHeader);

                    if (JSONUtil.hasElements(objects)) {
                        int length = objects.length();

                        List<NewsFeedAdapter.FollowerItem> items = new ArrayList<NewsFeedAdapter.FollowerItem>();

                        for (int i = 0; i < length; i++) {

                            try {
                                NewsFeedAdapter.FollowerItem followerItem = new NewsFeedAdapter.FollowerItem();

                                JSONObject object = objects.getJSONObject(i);

                                // A follower whose user object fails to parse is skipped. The
                                // FollowsRow is still added with everyone else.
                                UserObject userValues = getUserObject(object);

                                followerItem.displayName = userValues.displayName;
                                followerItem.firstName = userValues.firstName;
                                followerItem.id = userValues.id;
                                followerItem.img = userValues.profilePictureUrl;

                                items.add(followerItem);
                            }
                            catch(Exception e) {

                            }

                        }

                        NewsFeedAdapter.FollowsRow row = new NewsFeedAdapter.FollowsRow();
                        row.items = items;
                        row.subtype = NewsFeedAdapter.FollowsRow.FOLLOWING;

                        newsFeedData.notificationPosition++;
                        newsFeed.add(row);
                    }
                    else {
                        NewsFeedAdapter.Empty empty = new NewsFeedAdapter.Empty();
                        empty.value = NewsFeedAdapter.Empty.NOT_FOLLOWING_YET;
                        newsFeedData.notificationPosition++;

                        newsFeed.add(empty);
                    }
                }
                catch(Exception e) {

                }
            }
            if (mResult.has("followers")) {
                try {
                    NewsFeedAdapter.FollowHeader followHeader = new NewsFeedAdapter.FollowHeader();

                    JSONObject followers = mResult.getJSONObject("followers");
                    JSONArray objects = followers.getJSONArray("objects");

                    followHeader.subtype = NewsFeedAdapter.FollowHeader.FOLLOWERS;
                    followHeader.count = followers.getInt("count");
                    followHeader.me = internal;
                    followHeader.empty = !JSONUtil.hasElements(objects);

                    newsFeedData.notificationPosition++;
                    newsFeed.add(followHeader);

                    if (JSONUtil.hasElements(objects)) {
                        int length = objects.length();

                        List<NewsFeedAdapter.FollowerItem> items = new ArrayList<NewsFeedAdapter.FollowerItem>();

                        for (int i = 0; i < length; i++) {

                            try {
                                NewsFeedAdapter.FollowerItem followerItem = new NewsFeedAdapter.FollowerItem();

                                JSONObject object = objects.getJSONObject(i);

                                UserObject userValues = getUserObject(object);

                                followerItem.displayName = userValues.displayName;
                                followerItem.firstName = userValues.firstName;
                                followerItem.id = userValues.id;
                                followerItem.img = userValues.profilePictureUrl;

                                items.add(followerItem);
                            }
                            catch(Exception e) {

                            }

                        }

                        NewsFeedAdapter.FollowsRow row = new NewsFeedAdapter.FollowsRow();
                        row.items = items;
                        row.subtype = NewsFeedAdapter.FollowsRow.FOLLOWERS;

                        newsFeedData.notificationPosition++;
                        newsFeed.add(row);
                    }
                    else {
                        NewsFeedAdapter.Empty empty = new NewsFeedAdapter.Empty();
                        empty.value = NewsFeedAdapter.Empty.NO_FOLLOWERS_YET;
                        newsFeedData.notificationPosition++;

                        newsFeed.add(empty);
                    }

                }
                catch(Exception e) {

                }
            }

            if (mResult.has("user")) {
                newsFeed.add(new NewsFeedAdapter.ActivityHeader());
            }
        }

        JSONArray photos = mResult.getJSONArray("photos");

        if (JSONUtil.hasElements(photos)) {

            int len = photos.length();

            // With fewer than 5 photos, the position is pulled back by the photo count, so
            // position 6 with 3 photos becomes 3.
            if (len < 5) {
                newsFeedData.notificationPosition -= len;
            }

            for (int i = 0; i < len; i++) {

                try {

                    JSONObject photo = photos.getJSONObject(i);

                    String type = photo.getString("type");

                    // Shareable entries become NewsRows appended by extractSocialPhotoData. Game
                    // entries add a GameRow with an abbreviated score. Other types add nothing.
                    if (type.equals("shareable")) {
                        NewsFeedAdapter.NewsRow newsRow = new NewsFeedAdapter.NewsRow();

                        extractSocialPhotoData(newsRow, photo, newsFeedData);
                    }
                    else if (type.equals("game")) {
                        NewsFeedAdapter.GameRow gameRow = new NewsFeedAdapter.GameRow();
                        try {

                            JSONObject team1 = photo.getJSONObject("team1");

                            JSONObject team2 = photo.getJSONObject("team2");

                            gameRow.gameScore = makeGameString(team1, team2, null, null, true);
                            // DateUtil.returnGameTimeRough combines ts, gametime and status, and
                            // any commas are removed from the result.
                            gameRow.gameTime = DateUtil.returnGameTimeRough(photo.getInt("ts"), photo.getString("gametime"), photo.getString("gamestatus")).replace(",", "");
                            gameRow.gameId = photo.getString("id");

                            if (photo.getString("gamestatus").equals("In-Progress")) {
                                gameRow.gameLive = true;
                            }

                            newsFeed.add(gameRow);

                        }
                        catch(Exception e) {

                        }
                    }
                }
                catch(JSONException e) {
                    if (GlobalUtil.debugging) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }
            }
        }
        return newsFeedData;
    }

    /**
     * Fills newsRow from one feed entry and appends it to socialFeedData.list only for photo types
     * poster, tweet and news. Other types fill fields but add nothing. The required photo, id,
     * type, on_fire and votes fields throw to the caller before any row is added.
     */
    public static void extractSocialPhotoData(NewsFeedAdapter.NewsRow newsRow, JSONObject photoContainer, SocialFeedData socialFeedData) throws JSONException {
        JSONObject photo = photoContainer.getJSONObject("photo");

        newsRow.id = photoContainer.getString("id");

        String type = photo.getString("type");

        newsRow.onFire = photoContainer.getBoolean("on_fire");

        JSONObject votes = photo.getJSONObject("votes");

        try {
            String myVote = votes.getString("user");

            // userHasLiked turns on only when the user's recorded vote is "up".
            if (myVote.equals("up")) {
                newsRow.userHasLiked = true;
            }
        }
        catch(Exception e) {

        }

        newsRow.photoId = photo.getString("id");
        newsRow.photoType = photo.getString("type");

        String time = DateUtil.returnRelativeTimeShort(photo.getInt("ts"));

        boolean imgIdNotNull = false;

        // Photos with an img_id get a 150-pixel cropped image plus a larger mini-size path.
        // imgIdNotNull lets posters without an image fall back to the poster's profile picture.
        if (!photo.isNull("img_id")) {
            newsRow.img = getImageUrl(photo, 150, true);
            newsRow.imgBig = GlobalUtil.BASE_URL + "image/mini/" + photo.getString("img_id");

            imgIdNotNull = true;
        }

        try {
            newsRow.answerCount = photoContainer.getInt("answer_count");
        }
        catch(Exception e) {

        }

        try {
            newsRow.commentCount = photoContainer.getInt("comment_count");
        }
        catch(Exception e) {

        }

        try {
            newsRow.cheerCount = votes.getInt("up");
        }
        catch(Exception e) {

        }

        if (type.equals("poster")) {
            newsRow.subtype = 0;

            newsRow.content = (String) photo.get("title");
            newsRow.content = newsRow.content.replace("<br>", " ");
            newsRow.content = newsRow.content.replace("&nbsp;", " ");

            String source;
            String sourceCover;
            try {
                JSONObject friend = photoContainer.getJSONObject("source");

                UserObject friendObject = getUserObject(friend);

                source = "<font color='" + userNameFontHexCode + "'>" + friendObject.displayName + "</font>";
                sourceCover = friendObject.displayName;
                newsRow.friendUserId = friendObject.id;
                newsRow.friendPicture = friendObject.profilePictureUrl;

                if (!imgIdNotNull) {
                    newsRow.img = friendObject.profilePictureUrl;
                }

            }
            catch(JSONException e) {
                // A poster without a parseable source returns here without adding any row.
                return;
            }

            String postType = photoContainer.getString("post_type");

            try {
                // Polls and game chats are both marked isPoll.
                newsRow.isPoll = postType.equals("poll") || postType.equals("gamechat");
            }
            catch(Exception e) {

            }

            newsRow.timestamp = time;
            newsRow.useTimestamp = true;

            // For a game attached to the post, the team names, scores and time are copied. College
            // games use abbreviations based on team1's league.
            if (!photoContainer.isNull("game")) {

                JSONObject gameContainer = photoContainer.getJSONObject("game");

                String gameTime = getTime(gameContainer);
                newsRow.gameTime = gameTime;

                JSONObject team1 = gameContainer.getJSONObject("team1");
                JSONObject team2 = gameContainer.getJSONObject("team2");

                TeamScoreData team1DataPackage = requestTeamData("team1", team1, null);
                TeamScoreData team2DataPackage = requestTeamData("team2", team2, null);

                newsRow.team1Name = team1DataPackage.name;
                newsRow.team2Name = team2DataPackage.name;

                newsRow.team1Score = team1DataPackage.score;
                newsRow.team2Score = team2DataPackage.score;

                if (team1DataPackage.useAbbreviation()) {
                    newsRow.team1Name = team1DataPackage.abbreviation;
                    newsRow.team2Name = team2DataPackage.abbreviation;
                }
            }

            try {
                // For game chats, the source becomes a resource string and the timestamp becomes
                // the game time. Final and live games use gametime; scheduled games use the date
                // from ts.
                if (postType.equals("gamechat")) {

                    JSONObject gameContainer = photoContainer.getJSONObject("game");

                    source = mApplication.getString(R.string.gameChatFeedText);

                    newsRow.gameScore = getScore(gameContainer);
                    newsRow.gameLive = isLive(gameContainer);
                    newsRow.gameChat = true;

                    // Removing "--" drops the placeholder for missing scores, so "NYG -- - DAL --"
                    // becomes "NYG  - DAL ".
                    newsRow.gameScore = newsRow.gameScore.replace("--", "");

                    String timeValueGame;

                    String gamestatus = gameContainer.getString("gamestatus");

                    if (gamestatus.equals("Final") || gamestatus.equals("In-Progress")) {
                        timeValueGame = gameContainer.getString("gametime").replace(",", "");
                    }
                    else {
                        timeValueGame = DateUtil.returnGameTimeDate(gameContainer.getInt("ts"));
                    }

                    newsRow.timestamp = timeValueGame;
                }
            }
            catch(Exception e) {

            }

            try {
                String u = photoContainer.getString("following_action_user");
                String t = photoContainer.getString("following_action_text");

                // When the user and text are both non-empty and not the literal string "null", the
                // source becomes the coloured user name followed by the action text. This also
                // replaces the game-chat label set above.
                if (t != null && !t.equals("") && !t.equals("null")
                        && u != null && !u.equals("") && !u.equals("null")) {
                    source = "<font color='" + userNameFontHexCode + "'>" + u + "</font>" + " " + t;
                }
            }
            catch (Exception e) {

            }

            newsRow.source = source;
            newsRow.sourceCover = sourceCover;

            socialFeedData.list.add(newsRow);
        }
        else if (type.equals("tweet")) {
            JSONObject source = photoContainer.getJSONObject("source");

            newsRow.subtype = 1;
            newsRow.content = photo.getString("summary");
            String team = "";
            try {
                team = source.getString("team");
            }
            catch(Exception e) {

            }
            // The tweet source appends the team with no space, for example "Reporter(NYG)".
            // Without a team it is the display name alone.
            newsRow.source = source.getString("display_name") + (team.equals("") ? "" : "(" + team + ")");
            newsRow.sourceCover = source.getString("display_name");

            try {
                String u = photoContainer.getString("following_action_user");
                String t = photoContainer.getString("following_action_text");

                if (t != null && !t.equals("") && !t.equals("null")
                        && u != null && !u.equals("") && !u.equals("null")) {
                    newsRow.source = "<font color='" + userNameFontHexCode + "'>" + u + "</font>" + " " + t;
                }
            }
            catch (Exception e) {

            }

            newsRow.timestamp = time;
            newsRow.useTimestamp = true;

            socialFeedData.list.add(newsRow);
        }
        else if (type.equals("news")) {

            newsRow.subtype = 2;

            newsRow.content = photo.getString("title");
            newsRow.source = photo.getString("source");
            newsRow.sourceCover = newsRow.source;

            try {
                String u = photoContainer.getString("following_action_user");
                String t = photoContainer.getString("following_action_text");

                if (t != null && !t.equals("") && !t.equals("null")
                        && u != null && !u.equals("") && !u.equals("null")) {
                    newsRow.source = "<font color='" + userNameFontHexCode + "'>" + u + "</font>" + " " + t;
                }
            }
            catch (Exception e) {

            }

            newsRow.timestamp = time;
            newsRow.useTimestamp = true;

            socialFeedData.list.add(newsRow);
        }
    }

    /**
     * Maps place search results to string-keyed maps. Items missing any location field are
     * skipped. Coordinates are stored as strings. distance is the great-circle distance in meters
     * from GlobalUtil.getUserLocation(), rounded to a long.
     */
    public static List<HashMap<String, Object>> places(String pReturned) throws JSONException {

        Object json = new JSONTokener(pReturned).nextValue();
        JSONObject mResult = (JSONObject) json;

        List<HashMap<String, Object>> places = new ArrayList<HashMap<String, Object>>();
        JSONArray mArray = mResult.getJSONArray("data");

        if (JSONUtil.hasElements(mArray)) {
            int len = mArray.length();
            for (int i = 0; i < len; i++) {
                HashMap<String, Object> place;

                JSONObject myWantedJSONObject = mArray.getJSONObject(i);


                place = new HashMap<String, Object>();

                try {
                    JSONObject placeLocation = myWantedJSONObject.getJSONObject("location");

                    place.put("placeAddress", placeLocation.getString("street"));
                    place.put("placeRegion", placeLocation.getString("city") + ", " + placeLocation.getString("state"));
                    place.put("placeLat", placeLocation.getDouble("latitude") + "");
                    place.put("placeLng", placeLocation.getDouble("longitude") + "");
                    place.put("placeName", myWantedJSONObject.getString("name"));
                    place.put("placeId", myWantedJSONObject.getString("id"));

                    GlobalUtil.LocationObject loc = GlobalUtil.getUserLocation();

                    place.put("distance", Math.round(distance(loc.latitude, loc.longitude, placeLocation.getDouble("latitude"), placeLocation.getDouble("longitude"), 'M')));

                    place.put("category", myWantedJSONObject.getString("category"));

                    places.add(place);
                }
                catch(Exception e) {
                    //No location data for search item
                }
            }
        }

        return places;
    }

    /**
     * Empty input returns an empty list without parsing. Each friend's id becomes
     * bestAvailableContact, with source and typeOfContactInfo both set to 2.
     */
    public static List<GlobalUtil.ContactDetails> facebookFriends(String pReturned) throws JSONException {

        List<GlobalUtil.ContactDetails> contactDetails = new ArrayList<GlobalUtil.ContactDetails>();
        if (!pReturned.equals("")) {
            Object json = new JSONTokener(pReturned).nextValue();
            JSONObject mResult = (JSONObject) json;

            JSONArray mArray = mResult.getJSONArray("data");
            if (JSONUtil.hasElements(mArray)) {
                int len = mArray.length();
                for (int i = 0; i < len; i++) {

                    JSONObject personJSONObject = mArray.getJSONObject(i);
                    GlobalUtil.ContactDetails personDetail = new GlobalUtil.ContactDetails();

                    personDetail.displayName = personJSONObject.getString("name");
                    personDetail.bestAvailableContact = personJSONObject.getString("id");
                    personDetail.source = 2;
                    personDetail.typeOfContactInfo = 2;
                    contactDetails.add(personDetail);

                }
            }
        }
        return contactDetails;
    }

    /**
     * Same shape as facebookFriends but reads items and display_name, with source 1 and
     * typeOfContactInfo 3. Any missing field throws out of the method.
     */
    public static List<GlobalUtil.ContactDetails> evverelFollowing(String pReturned) throws JSONException {
        List<GlobalUtil.ContactDetails> contactDetails = new ArrayList<GlobalUtil.ContactDetails>();

        Object json = new JSONTokener(pReturned).nextValue();
        JSONObject mResult = (JSONObject) json;


        JSONArray mArray = mResult.getJSONArray("items");
        if (JSONUtil.hasElements(mArray)) {
            int len = mArray.length();
            for (int i = 0; i < len; i++) {

                JSONObject personJSONObject = mArray.getJSONObject(i);
                GlobalUtil.ContactDetails personDetail = new GlobalUtil.ContactDetails();

                personDetail.displayName = personJSONObject.getString("display_name");
                personDetail.bestAvailableContact = personJSONObject.getString("id");
                personDetail.source = 1;
                personDetail.typeOfContactInfo = 3;
                contactDetails.add(personDetail);

            }
        }

        return contactDetails;
    }

    /**
     * Friends already on the site come first under their header, then invite candidates under
     * theirs. Each header appears only when its array is non-empty. Both arrays must exist. Throws
     * NoFriendsFoundException when both are empty. An invite entry whose type is neither
     * facebook_friend nor twitter_friend is still added, without those fields set.
     */
    public static List<FindFriendsList.FindFriendsRow> findFriends(String pReturned) throws JSONException, NoFriendsFoundException {

        List<FindFriendsList.FindFriendsRow> friends = new ArrayList<FindFriendsList.FindFriendsRow>();

        Object json = new JSONTokener(pReturned).nextValue();
        JSONObject mResult = (JSONObject) json;

        JSONArray alreadySports = mResult.getJSONArray("site_friends");
        JSONArray friendArray = mResult.getJSONArray("friends");

        int totalCount = 0;

        if (JSONUtil.hasElements(alreadySports)) {
            int len = alreadySports.length();

            totalCount += len;

            friends.add(new FindFriendsList.AlreadyOnSportsHeader());

            for (int i = 0; i < len; i++) {

                JSONObject personJSONObject = alreadySports.getJSONObject(i);
                FindFriendsList.AlreadyOnSportsItem personDetail = new FindFriendsList.AlreadyOnSportsItem();

                UserObject user = getUserObject(personJSONObject);
                personDetail.user = user;

                personDetail.followed = personJSONObject.getBoolean("favorited");

                friends.add(personDetail);
            }
        }

        if (JSONUtil.hasElements(friendArray)) {
            int len = friendArray.length();

            totalCount += len;

            friends.add(new FindFriendsList.NeedInviteHeader());

            for (int i = 0; i < len; i++) {

                JSONObject personJSONObject = friendArray.getJSONObject(i);
                FindFriendsList.NeedInviteItem personDetail = new FindFriendsList.NeedInviteItem();

                String type = personJSONObject.getString("type");

                if (type.equals("facebook_friend")) {
                    personDetail.displayName = personJSONObject.getString("display_name");
                    personDetail.img = "http://graph.facebook.com/"+personJSONObject.getString("uid")+"/picture?type=square";
                    // Invite ids are prefixed by network: "facebook:" plus uid here, or "twitter:"
                    // plus handle below.
                    personDetail.id = "facebook:"+personJSONObject.getString("uid");
                }
                else if (type.equals("twitter_friend")) {
                    personDetail.displayName = personJSONObject.getString("display_name");
                    personDetail.img = personJSONObject.getString("profile_url");
                    personDetail.id = "twitter:"+personJSONObject.getString("handle");
                }

                friends.add(personDetail);
            }
        }

        if (totalCount == 0) {
            throw new NoFriendsFoundException();
        }

        return friends;
    }

    /**
     * Rows and summary values for the detail screen, filled by shareableDetailData.
     */
    public static class DetailData {
        public List<DetailDataAdapter.DetailRow> list;
        public String lastAction;

        public String imageUrl;

        public int upCount = 0;
        public int answerCount = 0;
        public int commentCount = 0;

        public boolean userHasLiked = false;
        public int commentVotedOn = 0;

        public String gameStatus = "";
        public String gameTime = "";

        public String team1Score = "";
        public String team2Score = "";

        public String gameDetailScore = "";

        public boolean gameLive = false;

        public String gameTimeGameList;

        public boolean showRateIfPoll = false;
    }

    /**
     * Builds the detail rows for the first element of details: picture row, optional content row,
     * poll row, cheer row, comment header and comment rows. It also fills the summary counters in
     * DetailData. A JSONException inside stops parsing but keeps the rows already listed. A
     * missing or empty details array throws.
     */
    public static DetailData shareableDetailData(String result, boolean isComment, String commentId, String selectedId) throws JSONException {

        DetailData photoData = new DetailData();
        List<DetailDataAdapter.DetailRow> list = new ArrayList<DetailDataAdapter.DetailRow>();

        Object json = new JSONTokener(result).nextValue();
        JSONObject mResult = (JSONObject) json;

        JSONArray detailsArray = mResult.getJSONArray("details");

        JSONObject detail = detailsArray.getJSONObject(0);

        try {

            photoData.commentCount = detail.getInt("comment_count");

            JSONObject photo = detail.getJSONObject("photo");
            String photoType = photo.getString("type");

            DetailDataAdapter.PictureRow pictureRow = new DetailDataAdapter.PictureRow();

            pictureRow.onFire = detail.getBoolean("on_fire");
            pictureRow.commentCount = photoData.commentCount;

            try {
                JSONObject votes = photo.getJSONObject("votes");

                photoData.upCount = votes.getInt("up");

                pictureRow.cheerCount = photoData.upCount;

                String myVote = votes.getString("user");

                if (myVote.equals("up")) {
                    photoData.userHasLiked = true;
                }
            }
            catch(Exception e) {

            }

            String imgId = "";

            // The picture uses uncropped sizing at the device display width.
            if (!photo.isNull("img_id")) {
                pictureRow.img = JSONUtil.getImageUrl(photo, GlobalUtil.displayWidth, false);
                photoData.imageUrl = pictureRow.img;
                imgId = photo.getString("img_id");
            }

            DetailDataAdapter.ContentRow contentRow = new DetailDataAdapter.ContentRow();

            String friend = "";
            String title = "";

            String timeFormatted = DateUtil.returnRelativeTimeShort(photo.getInt("ts"));

            String postType = "post";

            if ( photoType.equals("poster")) {
                friend = "";
                title = photo.getString("title");

                String summary = photo.getString("description");

                contentRow.content = summary;

                pictureRow.photoCredit = (String) JSONUtil.getSafe("credit", photo);

                try {

                    JSONObject friendObject = detail.getJSONObject("friend");
                    UserObject friendUserValues = JSONUtil.getUserObject(friendObject);

                    friend = friendUserValues.displayName;
                    pictureRow.friendUserId = friendUserValues.id;
                    pictureRow.friendPicture = friendUserValues.profilePictureUrl;

                    pictureRow.source = friend;

                }
                catch(JSONException e) {

                }

                // check to see if there are stats
                try {
                    JSONArray listOfStatsArray = detail.getJSONArray("stats");

                    if (JSONUtil.hasElements(listOfStatsArray)) {
                        int len = listOfStatsArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject statsObject = listOfStatsArray.getJSONObject(i);
                            String statsTitle = statsObject.getString("title");
                            String statsText = statsObject.getString("stats");
                            // Each stat adds a bold title and its text, separated from earlier
                            // content by two br tags. Empty content plus the stat "Rushing"/"120
                            // yds" gives "<b>Rushing</b><br/>120 yds".
                            if (contentRow.content.length() > 0) {
                                contentRow.content = contentRow.content + "<br/><br/>";
                            }
                            contentRow.content = contentRow.content + "<b>" + statsTitle + "</b><br/>" + statsText;
                        }
                    }
                }
                catch(Exception e) {
                    // no stats
                }

                try {
                    postType = detail.getString("post_type");
                }
                catch (Exception e) {

                }

                boolean isPoll = false;

                if (postType.equals("poll") || postType.equals("gamechat")) {
                    isPoll = true;
                }

                pictureRow.title = title;
                pictureRow.time = timeFormatted;
                pictureRow.postType = postType;

                // This runs after the stats are appended. Only plain br tags become newlines, so
                // the br/ tags added by the stats stay in place.
                contentRow.content = contentRow.content.replace("<br>", "\n");
                contentRow.content = contentRow.content.replace("&nbsp;", "");

                pictureRow.title = pictureRow.title.replace("<br>", " ");
                pictureRow.title = pictureRow.title.replace("&nbsp;", "");

                photoData.gameTime = timeFormatted;

                // Gallery order is the main image first, then each extra. scrollToIndex is the
                // position of selectedId in that order: 0 for the main image, i+1 for extra i.
                // Clearing selectedId after a match keeps the first match.
                if (!mResult.isNull("images")) {

                    JSONArray images = mResult.getJSONArray("images");

                    pictureRow.images = new ArrayList<DetailDataAdapter.ImageData>();

                    DetailDataAdapter.ImageData mainImage = new DetailDataAdapter.ImageData();

                    mainImage.img = JSONUtil.getImageUrl(photo, GlobalUtil.displayWidth, true);
                    mainImage.credit = pictureRow.photoCredit;

                    if (mainImage.credit == null) {
                        mainImage.credit = "";
                    }

                    mainImage.id = imgId;

                    pictureRow.images.add(mainImage);

                    if (selectedId != null && selectedId.equals(mainImage.id)) {
                        pictureRow.scrollToIndex = 0;
                        selectedId = null;
                    }

                    pictureRow.countImages = 1;

                    if (JSONUtil.hasElements(images)) {
                        int len = images.length();

                        for (int i = 0; i < len; i++) {
                            JSONObject imgObject = images.getJSONObject(i);

                            DetailDataAdapter.ImageData image = new DetailDataAdapter.ImageData();

                            image.id = imgObject.getString("img_id");

                            if (selectedId != null && selectedId.equals(image.id)) {
                                pictureRow.scrollToIndex = i+1;
                                selectedId = null;
                            }

                            image.img = JSONUtil.getImageUrl(imgObject, GlobalUtil.displayWidth, true);
                            image.credit = imgObject.getString("credit");

                            if (image.credit == null) {
                                image.credit = "";
                            }

                            pictureRow.images.add(image);
                            pictureRow.countImages++;
                        }
                    }
                }

                if (!detail.isNull("game")) {
                    JSONObject gamesObject = detail.getJSONObject("game");

                    // A game-chat post gets a Game built from the game object. The title becomes
                    // the team names followed by a resource suffix, and that title becomes the
                    // poll question.
                    if (postType.equals("gamechat")) {
                        Game game = new Game();

                        game.id = gamesObject.getString("id");

                        String gameScore = getScore(gamesObject);

                        gameScore = gameScore.replace("--", "");

                        photoData.gameDetailScore = gameScore;

                        JSONObject team1 = gamesObject.getJSONObject("team1");
                        JSONObject team2 = gamesObject.getJSONObject("team2");

                        TeamScoreData team1DataPackage = requestTeamData("team1", team1, null);
                        TeamScoreData team2DataPackage = requestTeamData("team2", team2, null);

                        game.team1Name = team1DataPackage.name;
                        game.team2Name = team2DataPackage.name;

                        game.team1Score = team1DataPackage.score;
                        game.team2Score = team2DataPackage.score;

                        if (team1DataPackage.useAbbreviation()) {
                            game.team1Name = team1DataPackage.abbreviation;
                            game.team2Name = team2DataPackage.abbreviation;
                        }

                        photoData.gameStatus = gamesObject.getString("gamestatus");
                        String gameStatus = photoData.gameStatus;

                        String gameTime = "";

                        String gameTimeGameList = "";

                        if (gameStatus.equals("Final")) {
                            gameTime = gamesObject.getString("gametime").replace(",", "");
                        }
                        else if (gameStatus.equals("In-Progress")) {
                            gameTime = gamesObject.getString("gametime").replace(",", "");
                            game.liveGame = true;
                        }
                        else {
                            gameTime = DateUtil.returnGameTimeDate(gamesObject.getInt("ts"));
                            gameTimeGameList = DateUtil.returnGameTime(gamesObject.getInt("ts"));
                        }

                        game.gameTime = gameTime;

                        game.gameStatus = gamesObject.getString("gamestatus");

                        pictureRow.game = game;

                        photoData.gameStatus = game.gameStatus;
                        photoData.gameTime = game.gameTime;

                        // Scheduled games give the list view DateUtil.returnGameTime and the
                        // detail view returnGameTimeDate. Final and live games use the gametime
                        // text for both.
                        if (gameTimeGameList.equals("")) {
                            photoData.gameTimeGameList = game.gameTime;
                        }
                        else {
                            photoData.gameTimeGameList = gameTimeGameList;
                        }

                        photoData.team1Score = game.team1Score;
                        photoData.team2Score = game.team2Score;

                        photoData.gameLive = game.liveGame;

                        pictureRow.gameLive = game.liveGame;

                        title = game.team1Name + " - " + game.team2Name + mApplication.getString(R.string.pollConfirmGameText);
                    }
                }

                if (isPoll) {
                    try {
                        DetailDataAdapter.PollRow pollRow = new DetailDataAdapter.PollRow();

                        pollRow.question = title;
                        pollRow.postType = postType;
                        pollRow.pollOpen = detail.getBoolean("poll_open");

                        JSONObject answerContainer = detail.getJSONObject("answers");

                        if (!answerContainer.isNull("vote_id")) {
                            pollRow.userVotedId = answerContainer.getString("vote_id");
                        }

                        JSONArray answers = answerContainer.getJSONArray("data");

                        if (JSONUtil.hasElements(answers)) {
                            int len = answers.length();

                            // At most the first five answers are read. An answer with empty text
                            // is skipped but still uses up an index, and indexVoted keeps the
                            // answer's array index.
                            for (int i = 0; i < len && i < 5; i++) {
                                DetailDataAdapter.Answer answer = new DetailDataAdapter.Answer();

                                JSONObject answerObject = answers.getJSONObject(i);

                                String answerText = answerObject.getString("text");

                                if (!answerText.equals("")) {
                                    answerText = answerText.replace("<br>", " ");
                                    answerText = answerText.replace("&nbsp;", "");

                                    answer.text = answerText;

                                    int votes = answerObject.getInt("votes");

                                    // The votes are summed into totalVotes, and that sum becomes
                                    // answerCount for both the summary and the picture row.
                                    pollRow.totalVotes += votes;

                                    answer.voteCount = votes;

                                    answer.voteId = answerObject.getString("id");

                                    if (pollRow.userVotedId.equals(answer.voteId)) {
                                        pollRow.indexVoted = i;
                                    }

                                    pollRow.votes.add(answer);
                                }
                            }
                        }

                        photoData.answerCount = pollRow.totalVotes;
                        pictureRow.answerCount = photoData.answerCount;

                        list.add(pollRow);
                    }
                    catch(Exception e) {

                    }
                }
            }
            else if (photoType.equals("tweet")) {
                JSONObject source = detail.getJSONObject("source");

                pictureRow.title = photo.getString("summary");
                String team = "";
                try {
                    team = source.getString("team");
                }
                catch(Exception e) {

                }
                pictureRow.source = source.getString("display_name") + (team.equals("") ? "" : "(" + team + ")");
                pictureRow.time = timeFormatted;

            }
            else if (photoType.equals("news")) {
                pictureRow.title = photo.getString("title");

                String summary = photo.getString("summary");
                summary = summary.replace("<br>", "\n");
                summary = summary.replace("&nbsp;", "");

                contentRow.content = summary;

                pictureRow.source = photo.getString("source");
                pictureRow.time = timeFormatted;

                contentRow.href = photo.getString("href");
            }

            // The poll row was already appended, so inserting the picture at index 0 places it
            // first. The content row then goes to index 1, ahead of the poll.
            list.add(0, pictureRow);

            // The content row is added when it has text, or always for news, which also carries
            // the href.
            if (!contentRow.content.equals("") || photoType.equals("news")) {
                list.add(1, contentRow);
            }

            //-------------------------------------------------------------
            // Start handling cheers
            //-------------------------------------------------------------

            try {
                // A missing likes array skips the cheer row entirely. Without a user object, the
                // row is added without the user's picture.
                JSONArray likes = detail.getJSONArray("likes");

                List<DetailDataAdapter.CheerItem> cheerItems = new ArrayList<DetailDataAdapter.CheerItem>();

                DetailDataAdapter.CheerRow cheerRow = new DetailDataAdapter.CheerRow();

                cheerRow.cheerCount = photoData.upCount;
                cheerRow.userHasLiked = photoData.userHasLiked;

                try {
                    JSONObject user = mResult.getJSONObject("user");
                    UserObject userValues = JSONUtil.getUserObject(user);

                    cheerRow.user = userValues;

                    cheerRow.userImage = userValues.profilePictureUrl;
                    cheerRow.userName = "You";

                }
                catch(Exception e) {

                }

                if (JSONUtil.hasElements(likes)) {
                    int len = likes.length();

                    for (int i = 0; i < len; i++) {
                        try {
                            DetailDataAdapter.CheerItem cheerItem = new DetailDataAdapter.CheerItem();

                            JSONObject likeObject = likes.getJSONObject(i);

                            UserObject userValues = JSONUtil.getUserObject(likeObject);

                            cheerItem.displayName = userValues.displayName;
                            cheerItem.firstName = userValues.firstName;
                            cheerItem.id = userValues.id;
                            cheerItem.img = userValues.profilePictureUrl;

                            cheerItems.add(cheerItem);
                        }
                        catch(Exception e) {

                        }
                    }
                }

                cheerRow.items = cheerItems;

                list.add(cheerRow);
            }
            catch(Exception e) {

            }

            //-------------------------------------------------------------
            // Start handling comments
            //-------------------------------------------------------------

            JSONArray comments = detail.getJSONArray("comments");

            DetailDataAdapter.CommentHeaderRow commentHeader = new DetailDataAdapter.CommentHeaderRow();

            try {
                commentHeader.countComments = comments.length();
            }
            catch(Exception e) {

            }

            // The header is added whenever the comments array exists, even when it is empty.
            list.add(commentHeader);

            if (JSONUtil.hasElements(comments)) {
                int len = comments.length();

                for (int i = 0; i < len; i++) {
                    DetailDataAdapter.CommentRow commentRow = new DetailDataAdapter.CommentRow();

                    JSONObject commentWrapper = comments.getJSONObject(i);

                    JSONObject profile = commentWrapper.getJSONObject("profile");

                    UserObject userValues = JSONUtil.getUserObject(profile);

                    commentRow.displayName = userValues.displayName;
                    commentRow.userId = userValues.id;
                    commentRow.userImage = userValues.profilePictureUrl;

                    try {
                        commentRow.badge = commentWrapper.getInt("badge");
                        commentRow.ups = commentWrapper.getInt("ups");
                        commentRow.downs = commentWrapper.getInt("downs");
                        commentRow.id = commentWrapper.getString("id");

                        // Only the first comment whose id matches commentId records
                        // commentVotedOn, as i+3. The second comment therefore gives 4.
                        if (isComment && commentRow.id.equals(commentId)) {
                            isComment = false;
                            photoData.commentVotedOn = i+3;
                        }

                        String vote = (String) JSONUtil.getSafe("vote", commentWrapper);

                        if (vote != null) {
                            if (vote.equals("up")) {
                                commentRow.userUp = true;
                            }
                            else if (vote.equals("down")) {
                                commentRow.userDown = true;
                            }
                        }

                    }
                    catch(Exception e) {

                    }

                    commentRow.relativeTime = DateUtil.returnRelativeTimeShort(commentWrapper.getInt("ts"));

                    String text = commentWrapper.getString("text");
                    text = text.replace("<br>", "\n");
                    text = text.replace("&nbsp;", "");
                    // After br tags become newlines, every remaining HTML tag is stripped. Only
                    // the coloured name prefix added below carries markup.
                    text = text.replaceAll("\\<[^>]*>","");

                    commentRow.comment = "<font color='" + JSONUtil.userNameFontHexCode + "'>" + userValues.displayName + "</font>: " + text;
                    list.add(commentRow);
                }
            }

        }
        catch(JSONException e) {
            if (GlobalUtil.debugging) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        photoData.list = list;

        return photoData;
    }

    /**
     * Combines two team packages into "A 21 - B 17", or "A @ B" when team1 has no score.
     * abbreviation chooses abbreviations over single names. When photo is given, its goals_t1 and
     * goals_t2 override the scores, but scoreNull still comes from team1's own score.
     */
    private static String makeGameString(JSONObject team1, JSONObject team2, JSONObject photo, HashMap<String, Object> hashtable, boolean abbreviation) throws JSONException {

        TeamScoreData team1DataPackage = requestTeamData("team1", team1, hashtable);
        TeamScoreData team2DataPackage = requestTeamData("team2", team2, hashtable);

        if (photo != null) {
            team1DataPackage.score = photo.getString("goals_t1");
            team2DataPackage.score = photo.getString("goals_t2");
        }

        String gameString;

        if (abbreviation) {
            if (team1DataPackage.scoreNull) {
                gameString = team1DataPackage.abbreviation + " @ " + team2DataPackage.abbreviation;
            }
            else {
                gameString = team1DataPackage.abbreviation + " " + team1DataPackage.score + " - " + team2DataPackage.abbreviation + " " + team2DataPackage.score;
            }
        }
        else {
            if (team1DataPackage.scoreNull) {
                gameString = team1DataPackage.name + " @ " + team2DataPackage.name;
            }
            else {
                gameString = team1DataPackage.name + " " + team1DataPackage.score + " - " + team2DataPackage.name + " " + team2DataPackage.score;
            }
        }

        return gameString;
    }

    /**
     * Per-team values for one game. useAbbreviation requires league to be non-null, and
     * requestTeamData always sets it, to "" when missing.
     */
    private static class TeamScoreData {
        public String score;
        public boolean scoreNull;
        public String name;
        public String city;
        public String league;
        public String abbreviation;

        public boolean useAbbreviation() {
            return(this.league.equals("ncaab") || this.league.equals("ncaaf"));
        }
    }

    /**
     * Reads the team's nested object. A missing object throws, but every name field in it is
     * optional and defaults to "". The score comes from the outer team and becomes "--" with
     * scoreNull set when it is absent or null. When hashtable is given, values are also stored
     * under key + "Name", "Score", "City" and "Abbreviation", such as team1Score.
     */
    private static TeamScoreData requestTeamData(String key, JSONObject team, HashMap<String, Object> hashtable) throws JSONException {
        JSONObject teamObject = team.getJSONObject("object");

        TeamScoreData teamData = new TeamScoreData();

        String leagueString = "";

        try {
            leagueString = teamObject.getString("league_name");
        }
        catch(Exception e) {

        }

        teamData.league = leagueString;

        String name = "";

        try {
            name = teamObject.getString("single_name");
        }
        catch(Exception e) {

        }

        if (hashtable != null) {
            hashtable.put(key + "Name", name);
        }

        teamData.name = name;

        if (team.has("score") && !team.isNull("score")) {
            // The integer score is turned into text, so 21 becomes "21".
            String score = team.getInt("score") + "";
            if (hashtable != null) {
                hashtable.put(key + "Score", score);
            }
            teamData.score = score;
        }
        else {
            teamData.scoreNull = true;
            teamData.score = "--";
            if (hashtable != null) {
                hashtable.put(key + "Score", "--");
            }
        }

        String city = "";

        try {
            city = teamObject.getString("city");
        }
        catch(Exception e) {

        }

        if (hashtable != null) {
            hashtable.put(key + "City", city);
        }

        teamData.city = city;

        String abbreviation = "";

        try {
            abbreviation = teamObject.getString("abbreviation");
        }
        catch(Exception e) {

        }

        if (hashtable != null) {
            hashtable.put(key + "Abbreviation", abbreviation);
        }

        teamData.abbreviation = abbreviation;

        return teamData;
    }

    /**
     * Copies first_name, last_name and uid. A missing one throws rather than storing a blank.
     */
    public static Hashtable<String, String> userDataParse(JSONObject user) throws JSONException {
        Hashtable<String, String> mHashtable = new Hashtable<String, String> ();

        mHashtable.put("first_name", user.getString("first_name"));
        mHashtable.put("last_name", user.getString("last_name"));
        mHashtable.put("uid", user.getString("uid"));
        return mHashtable;
    }

    /**
     * Null input returns null without parsing. session_id goes through toString, so a numeric id
     * comes back as its text.
     */
    public static String sessionIDData (String pReturned) throws JSONException {
        String sessionID = null;

        if (pReturned == null) {
            return sessionID;
        }

        Object json = new JSONTokener(pReturned).nextValue();
        JSONObject mResult = (JSONObject) json;

        sessionID = mResult.get("session_id").toString();

        return sessionID;
    }

    /**
     * Copies name, id (stored as uid), first_name and last_name. On any failure the fallback
     * writes blank values under username rather than name, and entries stored before the failure
     * stay in the map.
     */
    public static Hashtable<String, String> myUserInfoHashtable (String pReturned) {

        Hashtable<String, String> userInfoHashtable = new  Hashtable<String, String> ();

        try {

            Object json = new JSONTokener(pReturned).nextValue();
            JSONObject mResult = (JSONObject) json;

            userInfoHashtable.put("name", mResult.get("name").toString());
            userInfoHashtable.put("uid", mResult.get("id").toString());

            userInfoHashtable.put("first_name", mResult.getString("first_name"));
            userInfoHashtable.put("last_name", mResult.getString("last_name"));
        }
        catch (Exception e) {
            userInfoHashtable.put("username", "");
            userInfoHashtable.put("uid", "");

            userInfoHashtable.put("first_name", "");
            userInfoHashtable.put("last_name", "");
        }

        return userInfoHashtable;
    }

    /**
     * False for a null or zero-length array, true otherwise.
     */
    public static boolean hasElements(JSONArray array) {
        boolean status = true;

        if (array == null || array.length() == 0) {
            status = false;
        }

        return status;
    }

    /**
     * Each notify preference pairs index 0 as email and index 1 as push, so a pairs array with
     * fewer than two entries throws. other_preferences become SharePreferences appended after
     * them. Both arrays must exist.
     */
    public static List<Preferences.GenPreference> preferences(String result) throws JSONException {

        Object json = new JSONTokener(result).nextValue();
        JSONObject mResult = (JSONObject) json;

        JSONArray preferencesArray = mResult.getJSONArray("preferences");

        List<Preferences.GenPreference> returnList = new ArrayList<Preferences.GenPreference>();

        if (JSONUtil.hasElements(preferencesArray)) {
            int len = preferencesArray.length();

            for (int i = 0; i < len; i++) {
                JSONObject preferenceObject = preferencesArray.getJSONObject(i);

                JSONArray preferencePairs = preferenceObject.getJSONArray("pairs");

                Preferences.NotifyPreference notifyPreference = new Preferences.NotifyPreference();

                notifyPreference.displayName = preferenceObject.getString("display_name");

                JSONObject emailObject = preferencePairs.getJSONObject(0);
                notifyPreference.emailId = emailObject.getString("id");
                notifyPreference.emailValue = emailObject.getBoolean("value");

                JSONObject pushObject = preferencePairs.getJSONObject(1);
                notifyPreference.phoneId = pushObject.getString("id");
                notifyPreference.phoneValue = pushObject.getBoolean("value");

                returnList.add(notifyPreference);
            }
        }

        JSONArray otherPreferences = mResult.getJSONArray("other_preferences");

        if (JSONUtil.hasElements(otherPreferences)) {
            int len = otherPreferences.length();

            for (int i = 0; i < len; i++) {
                JSONObject preferenceObject = otherPreferences.getJSONObject(i);

                Preferences.SharePreference sharePreference = new Preferences.SharePreference();

                sharePreference.displayName = preferenceObject.getString("display_name");
                sharePreference.id = preferenceObject.getString("id");
                sharePreference.value = preferenceObject.getBoolean("value");
                sharePreference.authed = preferenceObject.getBoolean("authed");

                returnList.add(sharePreference);
            }
        }

        return returnList;
    }

    /**
     * Uses the spherical law of cosines. The central angle is converted to degrees, then
     * multiplied by 60 nautical miles per degree and 1.1515 to give statute miles. 'K' converts to
     * kilometres, 'N' to nautical miles and 'M' to meters; any other character returns miles. One
     * degree of latitude gives 69.09 miles, about 111,189 m.
     */
    private static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;

        if (unit == 'K') {
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        }
        else if (unit == 'M') {
            dist = dist * 1609.344;
        }

        return (dist);
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Defaults are kept whenever version cannot read a field. Both flags start false, and
     * modalVersion starts as "0".
     */
    public static class Version {
        public boolean correctVersion = false;
        public boolean acceptableVersion = false;
        public String updateText = "";

        public String modalType = "";
        public String modalText = "";
        public String modalVersion = "0";
    }
}
