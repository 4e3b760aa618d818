/*
 * Holds the app's shared string and number constants: preference keys, Intent extra keys, JSON
 * field names, REST path segments, auth error values, font asset paths and a few numeric settings.
 * As an interface, every field is implicitly public, static and final, and each is a compile-time
 * constant that the compiler copies into the classes that use it, so a changed value only takes
 * effect in classes that are recompiled. Preferences reads and writes several of these keys, the
 * font views load their typefaces from the font paths, and ImageGalleryActivity reads its start
 * index through CURRENT_ITEM.
 */
package com.galtaren.semplice.utils;

/**
 * Global application constants
 */
public interface Constants {

    /**
     * Keys under which Preferences stores the token pair and its type in the default shared
     * preferences; renaming one makes values already saved on a device unreachable.
     */
    String TOKEN_TYPE = "tokenType";
    String ACCESS_TOKEN = "accessToken";
    String REFRESH_TOKEN = "refreshToken";

    /**
     * USERNAME is a key in two stores: setAuthPreferences writes it to the default preferences,
     * and setUsername writes it to the profile file.
     */
    String USERNAME = "username";
    String PASSWORD = "password";
    String CLIENT_ID = "mobile";
    String NEW_PASSWORD = "newPassword";
    String OLD_PASSWORD = "oldPassword";

    String API_VERSION = "v1";
    String API_MAINTENANCES = "maintenances";
    /**
     * Holds the same string as API_MAINTENANCES, so both build the same path segment.
     */
    String API_MAINTENANCE = "maintenances";
    String API_INVITATIONS = "invitations";
    String API_CONDOMINIUM = "condominium";
    String API_BUILDINGS = "buildings";
    String API_APARTMENTS = "apartments";
    String API_DEVICES = "devices";
    String API_STORAGES = "storages";
    String API_FOLDER = "folder";
    String API_FILE = "file";
    String API_SETTINGS = "settings";
    String API_BOARD = "board";
    String API_QUERY = "query";
    String API_CHANGE = "change";
    String API_CAPTURES = "captures";

    String API_LOGIN_OAUTH = "connect";
    String API_LOGIN_OAUTH_TOKEN = "token";
    String API_LOGIN_OAUTH_REVOCATION = "revocation";

    String API_TOKENS = "tokens";
    String API_TOKEN = "token";
    String API_PASSWORD = "password";
    String API_RESET = "reset";

    /**
     * Same value as API_LOGIN_OAUTH_TOKEN and API_TOKEN; the three differ only by name.
     */
    String API_LOGIN_FACEBOOK = "token";

    String API_ME = "Me";
    String API_PROFILES = "Profiles";

    String API_REPAYMENTS = "Repayments";
    String API_NOTIFICATIONS = "Notifications";

    String DOMAIN_AUTH = "api.service.example";
    String DOMAIN_AUTH_FACEBOOK = "api.service.example";
    String DOMAIN_API = "api.service.example";

    int WAIT_START_MAIN_ACTIVITY = 2000;
    int VIEW_PAGER_NEWS_INTERVAL = 3000;

    /**
     * Distinct ints that tell folders from files; code that branches on them relies on the two
     * values staying different.
     */
    int TYPE_FOLDER = 0;
    int TYPE_FILE = 1;

    int CONDOMINIUM_POSTS_SLIDER_BULLET_SIZE = 4;

    String PATH_AUTH = "";
    String PATH_API = "api";
    String HTTP = "http";
    String HTTPS = "https";

    String APPLICATION_JSON = "application/json";
    String FORM_URL_ENCODED = "application/x-www-form-urlencoded";

    String CLIENT_ID_FACEBOOK = "mobile-facebook";

    String IMAGE_PREFIX = "SEMPLICE_";
    String SEMPLICE_FOLDER = "semplice_folder";

    /**
     * Paths relative to the app's assets folder, passed to Typeface.createFromAsset by the font
     * views; a path with no matching asset makes that view fail while it is being constructed.
     */
    String SAN_FRANCISCO_PRO_FONT_MEDIUM = "fonts/SF-Pro-Display-Medium.otf";
    String SAN_FRANCISCO_PRO_FONT_BOLD = "fonts/SF-Pro-Display-Bold.otf";
    String SAN_FRANCISCO_PRO_FONT_REGULAR = "fonts/SF-Pro-Display-Regular.otf";
    String SAN_FRANCISCO_PRO_FONT_LIGHT = "fonts/SF-Pro-Display-Light.otf";

    int MIN_PASSWORD_LENGTH = 6;

    // facebook
    String FACEBOOK_PERMISSION_EMAIL = "email";
    String FACEBOOK_ERROR_USER_NOT_FOUND = "user_not_found";

    String FACEBOOK_PROFILE_ID = "facebook_profile_id";
    String FACEBOOK_PROFILE_EMAIL = "facebook_profile_email";
    String FACEBOOK_PROFILE_FIRST_NAME = "facebook_profile_first_name";
    String FACEBOOK_PROFILE_LAST_NAME = "facebook_profile_last_name";
    String FACEBOOK_PROFILE_IMAGEURL = "facebook_profile_image_url";
    /**
     * Format pattern for String.format: the positional %1$s placeholder takes exactly one
     * argument.
     */
    String FACEBOOK_PROFILE_IMAGE_LINK = "https://graph.facebook.com/%1$s/picture?type=large";
    String FACEBOOK_ACCESS_TOKEN = "facebook_profile_access_token";

    // auth errors
    String AUTH_ERROR = "auth";
    /**
     * Auth error values; any equals check against them is case-sensitive, so the spelling and case
     * must match exactly.
     */
    String AUTH_PRIVACY_NOT_ACCEPTED = "privacy not accepted";
    String AUTH_USER_NOT_FOUND = "USR";
    String AUTH_EXPIRED_TRIAL = "EXP";
    String AUTH_PRIVACY_MUST_ACCEPTED = "PRIVACY-REQUIRED";
    String AUTH_FACEBOOK_TOKEN_NOT_VALID = "TOK";

    // preferences
    String PREF_NOTIFICATIONS_NEWS = "prefNotificationsNews";
    /**
     * These keys live in the file named by PREF_PROFILE, where Preferences keeps the notification
     * switches, device id and token, privacy flag and invitation id.
     */
    String PREF_NOTIFICATIONS_DASHBOARD = "prefNotificationsDashboard";
    String PREF_NOTIFICATIONS_MAINTENANCES = "prefNotificationsMaintenances";
    String PREF_DEVICE_ID = "prefDeviceId";
    String PREF_DEVICE_TOKEN = "prefDeviceToken";
    String PREF_PRIVACY_ACCEPTED = "prefPrivacyAccepted";
    String PREF_INVITATION_ID = "prefInvitationId";

    /**
     * Used by Preferences as a file name, not as a key: getSharedPreferences opens a separate
     * store with this name.
     */
    String PREF_PROFILE = "profilePreference";

    // bundle extra-s
    String BUILDING_ID = "buildingId";
    /**
     * Bundle extra keys; sender and receiver must use the same constant. BUILDING_ID, just above,
     * is also the int key in the building preferences file.
     */
    String BUILDING_JSON = "BuildingJSON";
    String APARTMENT_ID = "apartmentID";
    String APARTMENT_JSON = "apartmentJSON";
    String MAINTENANCE_ID = "maintenanceID";
    String MAINTENANCE_JSON = "maintenanceJSON";
    String BUILDING_CITY = "building_city";
    String BUILDING_ADDRESS = "building_address";
    String BUILDING_ADDRESS_NUMBER = "building_address_number";
    String BUILDING_NAME = "building_name";
    String BUILDING_ZIP_CODE = "building_zip_code";
    String BUILDING_PROVINCE = "building_province";
    String FOLDER_NAME = "folderName";
    String ACTIVITY_CALLER = "activityCaller";
    String CURRENT_ITEM = "currentitem";
    /**
     * Same string as the literal key ImageGalleryActivity reads for its image list, which must be
     * a serializable ArrayList of Uri.
     */
    String IMAGES_JSON = "imagesJson";
    String FILE_JSON = "fileJSON";
    String FILE_NAME = "fileName";
    String BOARD_JSON = "boardJSON";
    String BOARD_TITLE = "board_title";
    String BOARD_ID = "boardId";
    String BOARD_CREATION_DATE = "board_creation_date";
    String MAINTENANCE_CURRENT_STATUS = "maintenance_current_status";
    String MAINTENANCE_TYPE = "maintenance_type";
    String INVITATION_ID = "invitationID";
    String SUBSCRIBE_FOR_MAINTENANCE = "subscribeForMaintenance";
    String SUBSCRIBE_FOR_WALL = "subscribeForWall";
    String SUBSCRIBE_FOR_NEWS = "subscribeForNews";
    String IS_FACEBOOK_LOGIN = "isFacebookLogin";
    String EMAIL = "email";

    // birthDate
    String BIRTHDATE = "birthDate";

    // json
    String ID = "id";
    /**
     * JSON field names; lookups by key are exact and case-sensitive.
     */
    String TITLE = "title";
    String TYPE = "type";
    String MESSAGE = "message";
    String DESCRIPTION = "description";
    String LIMIT = "limit";
    String FIRST_NAME = "firstName";
    String LAST_NAME = "lastName";
    String TOKEN = "token";

    // Marketing
    String MARKETING = "marketing";
    String MARKETING_ACCEPTED = "marketingAccepted";

    // privacy
    String PRIVACY = "privacy";
    String PRIVACY_ACCEPTED = "privacyAccepted";
    String PRIVACY_MUST_ACCEPTED = "privacyMustAccepted";

    String DEVICE_ID = "deviceID";
    String DEVICE_TOKEN = "deviceToken";

    String CHANGE_PASSWORD_USERNAME = "u";

    /**
     * Both multiply out to 50000 at compile time.
     */
    int CONNECT_TIMEOUT_HTTPS = 50 * 1000;
    int READ_TIMEAOUT_HTTPS = 50 * 1000;
}
