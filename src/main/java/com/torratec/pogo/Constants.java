/*
 * Gathers the app's shared fixed values in nested holder classes and enums, so other code refers
 * to them by name rather than by literal. The string groups hold display titles, web addresses,
 * broadcast event names, a bundle key and stored-object class names. The int groups hold numeric
 * codes for statuses, kinds and request types. Nothing here has behaviour or state beyond these
 * values, so the only coupling is that each number or string must match whatever it is compared
 * with or written to elsewhere.
 */
package com.torratec.pogo;

public class Constants {

    /**
     * Complete web addresses, scheme included, kept as plain strings so callers can use them
     * without building or changing them.
     */
    public static final String TOS_URL = "https://www.torratec.com/tos-mobile/";
    public static final String FAQ_URL = "https://www.torratec.com/faq-mobile/";
    public static final String APP_STORE_URL = "https://itunes.apple.com/us/app/pogo-trusted-carpool-rides/id1051492673?mt=8";
    public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.torratec.pogo";

    /**
     * Human-readable screen and dialog names. The activities below use the same strings as
     * navigation-bar titles, alert titles and page-tracking names, so editing one changes both
     * what the user reads and the name a page view is tracked under.
     */
    public static class PageNames
    {
        public static final String TOS = "Terms of Service";
        public static final String MARK_AS_FULL = "Mark as Full?";
        public static final String RIDE_FULL = "Ride Full";
        public static final String SHARED_LOCATION = "Shared Location";
        public static final String ALL_PHOTOS = "All Photos";
        public static final String MESSAGE = "Message";
        public static final String LOCATION_SERVICES_ERROR = "Location Services Error";
        public static final String ERROR = "Something Went Wrong :(";
        public static final String CALENDAR_INTEGRATION = "Calendar Integration";
        public static final String INVALID_PHOTO = "Invalid Photo";
        public static final String INVALID_LOCATION = "Invalid Location";
        public static final String INVALID_TIME = "Invalid Time";
        public static final String INVALID_DATE = "Invalid Date";
        public static final String NO_PHOTO = "No Photo";
        public static final String DATE = "Date";
        public static final String CHILD_PHOTO = "Child Photo";
        public static final String ADD_CHILD = "Add Child";
        public static final String CREATE_CARPOOL = "Create a carpool";
        public static final String OFFER_RIDE = "Offer a ride";
        public static final String REQUEST_RIDE = "Request a ride";
        public static final String START_RIDE = "Start Ride?";
        public static final String LEAVE_GROUP = "Leave Group";

        public static final String CREATE_GROUP = "New Group";
        public static final String CONFIRM = "Are you sure?";
        public static final String EDIT_GROUP = "Edit Group";

        public static final String ABOUT_ME = "About Me";
        public static final String INBOX = "Inbox";
        public static final String GROUPS = "Groups";
        public static final String RIDES = "Rides";
        public static final String ME = "Me";
        public static final String NO_EMAIL = "No Email";

        public static final String EDIT_CHILD = "Edit Child Profile";

        public static final String RIDE_MESSAGE = "Ride Message";
        public static final String GROUP_DETAILS = "Group Details";
        public static final String MEMBERS_MAP = "Members";
        public static final String ROUTE = "Route";
        public static final String COMMENT = "Comment";

        // Announcements in groups.
        public static final String ANNOUNCEMENT = "Announcement";
        public static final String INVITE_TO_GROUP = "Invite To Group";

        // Screen Codes.
        public static final String LAUNCH_SCREEN = "LaunchScreen";
        public static final String SPECIAL_INSTRUCTIONS = "Special Instructions";

        // Pickup and Drop Off
        public static final String SET_PICKUP_LOCATION = "Set Pickup Location";
        public static final String SET_DROPOFF_LOCATION = "Set Drop-off Location";

        public static final String HOME = "Home";

        // Errors
        public static final String INVALID_NAME = "Invalid Name";
        public static final String NO_PROFILE = "No Profile";

        public static final String MANAGE_RIDERS = "Manage Riders";
        public static final String NOTIFICATIONS = "Notifications";

        // Profile
        public static final String HOME_ADDRESS = "Home Address";
        public static final String PROFILE = "Profile";
        public static final String FAMILY = "Family";
        public static final String CONNECTIONS = "Connections";
        public static final String INVITE_TO_RIDE = "Invite To Ride";

        public static final String EDIT_PROFILE = "Edit Profile";

        public static final String PROFILE_PHOTO = "Profile Photo";

        public static final String CHILD_PROFILE = "Child Profile";
        public static final String POGO = "Pogo";
        public static final String POGO_FAQ = "Pogo FAQ";

        public static final String SIGN_OUT = "Sign Out";

        // Create Ride/Ride Detail.
        public static final String NEW_RIDE = "New Ride";
        public static final String RIDE_NOTES = "Ride Notes";
        public static final String RIDE_DETIALS = "Ride Details";
        public static final String EDIT_RIDE = "Edit Ride";

        // Edit/Detail.
        public static final String SET_START_LOCATION = "Set Start Location";
        public static final String SET_END_LOCATION = "Set End Location";

        // Contact List.
        public static final String CONTACTS = "Contacts";
        public static final String FAQ = "FAQ";
    }

    /**
     * Bundle key read from location broadcasts. EditProfileActivity compares the value stored
     * under it with its own tag to decide whether a picked location belongs to its home-address
     * field.
     */
    public static final String USER_DATA_KEY = "broadcast_user_data_key";

    @SuppressWarnings("UnusedDeclaration")
    public class NotificationStatus {
        public static final int Pending = 0;
        public static final int Accepted = 1;
        public static final int Rejected = 2;
    }

    /**
     * Integer codes for the kind of a route post. The values are small and distinct, so they can
     * be compared directly or stored as plain numbers.
     */
    public static class RoutePostType {
        public static final int SHARE = 0;
        public static final int DRIVE = 1;
        public static final int RIDE = 2;
    }

    /**
     * Ride status codes numbered from 0. Each name has its own value, so a stored status maps back
     * to exactly one constant.
     */
    public static class RideStatus {
        public static final int Pending = 0;
        public static final int Confirmed = 1;
        public static final int Started = 2;
        public static final int Completed = 3;
        public static final int Canceled = 4;
    }

    /**
     * Notification kind codes grouped by topic rather than by value, so the numbers do not run in
     * order down the list. Each value is distinct, so check every existing number before adding a
     * new one to keep two kinds from sharing a code.
     */
    public static class NotificationType {
        // Groups
        public static final int GroupJoinRequest = 0;
        public static final int GroupInvite = 1;
        public static final int GroupJoinRequestAccepted = 6;
        public static final int GroupJoinRequestRejected = 7;
        public static final int GroupLeave = 15;
        public static final int GroupAnnouncement = 16;
        public static final int RideComment = 17;

        public static final int GroupInviteAccepted = 20;
        public static final int GroupInviteRejected = 21;

        public static final int ConnectionRequest = 2;
        public static final int ConnectionRequestAccepted = 8;
        public static final int ConnectionRequestRejected = 9;

        public static final int RideInvite = 4;
        public static final int RideInviteAccepted = 10;
        public static final int RideInviteRejected = 11;

        // Driver / Ride Requests.
        public static final int DriverRequest = 3;
        public static final int DriverRequestAccepted = 18;
        public static final int DriverRequestRejected = 19;


        public static final int RideScheduleInvite = 12;
        public static final int RideScheduleInviteAccepted = 13;
        public static final int RideScheduleInviteRejected = 14;

        public static final int UserMessageThanks = 22;

        public static final int RideOffer = 23;
        public static final int RideRemoveRider = 24;
        public static final int RideCancelDrive = 25;

        public static final int RideStarted = 26;
        public static final int RideRiderPickup = 27;
        public static final int RideRiderDropOff = 28;
        public static final int RideFull = 29;
        public static final int RideReopened = 30;

        public static final int RideAddedRider = 31;
        public static final int RideCanceled = 32;
        public static final int ChatMessage = 33;
    }

    /**
     * Message kind codes. CreateRoutePostMessageActivity writes Message into a saved message's
     * "type" field, so changing a value changes what newly saved messages record.
     */
    public static class MessageType {
        public static final int Message = 0;
        public static final int Announcement = 1;
    }

    /**
     * Group kind codes, with a carpool group and a public group told apart by number.
     */
    public static class GroupType {
        public static final int Carpool = 0;
        public static final int Public = 1;
    }

    /**
     * Ride record kinds: an actual ride, a segment of one, or a template.
     */
    public static class RideType {
        public static final int Ride = 0;
        public static final int Segment = 1;
        public static final int Template = 2;
    }

    /**
     * Integer request codes, each distinct so one can be told apart from another when it is
     * compared. The values are not in order: for example RIDE_REQUEST is 20 and RIDE_OFFER is 21.
     */
    public static class ActivityCodes {
        public final static int REQUEST_IMAGE_CAPTURE = 1;
        public final static int SELECT_PICTURE = 2;

        public final static int CREATE_GROUP = 50;

        public final static int RIDE_OFFER = 21;
        public final static int RIDE_REQUEST = 20;

        public final static int RIDE_SCHEDULE = 22;

        public final static int INVITES_SENT = 100;
    }

    /**
     * Event name strings for broadcasts, in lower-case words joined by underscores.
     */
    public static class BroadcastEvents {
        public final static String CALENDAR_EVENT = "calendar_event";
        public final static String GOT_PHOTO = "got_photo";
        public final static String CANCEL_PHOTO = "cancel_photo";
        public final static String LOCATION = "got_location";
        public final static String JOIN_REQUEST_SENT = "join_request_sent";
        public final static String CONNECTION_REQUEST_SENT = "connection_request_sent";
        public final static String RIDE_CANCELED = "ride_canceled";
    }

    /**
     * Ways a rider can be dropped off. The first three match PickupType, and the last names a
     * hand-over to an adult.
     */
    public enum DropOffType {
        Street,
        SchoolZone,
        Facility,
        ToAdult
    }

    /**
     * Ways a rider can be picked up. This mirrors DropOffType except for the last value, which is
     * a hand-over from an adult.
     */
    public enum PickupType {
        Street,
        SchoolZone,
        Facility,
        FromAdult,
    }

    /**
     * Sources of a saved place: the user's home, a recent choice or a favourite.
     */
    public enum PlaceType {
        Home,
        Recent,
        Favorite
    }

    /**
     * State of a connection between two users. None is its own value, separate from Pending and
     * Declined.
     */
    public enum ConnectionStatus {
        Pending,
        Connected,
        Declined,
        None
    }

    /**
     * Child seat equipment a rider may need, with NoEquipment for none.
     */
    public enum SeatType {
        NoEquipment,
        CarSeat,
        BoosterSeat
    }

    /**
     * Class names of stored Parse objects. User is the built-in Parse user class, whose name
     * starts with an underscore. CreateRoutePostMessageActivity compares a driver's class name
     * with PublicUser and creates Message objects by name, so each string must match the server's
     * class name exactly.
     */
    public static class ParseClasses {
        public static final String Theme = "Theme";
        public static final String Place = "Place";
        public static final String User = "_User";
        public static final String Notification = "Notification";
        public static final String Child = "Child";
        public static final String PublicUser = "PublicUser";
        public static final String Group = "Group";
        public static final String JoinRequest = "JoinRequest";
        public static final String Chat = "Chat";
        public static final String Message = "Message";
        public static final String Ride = "Ride";
        public static final String Route = "Route";
    }
}
