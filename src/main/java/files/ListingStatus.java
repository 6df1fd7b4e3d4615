package files;

/**
 * Whether a node answered a listing of its files.
 */
public enum ListingStatus {
    OK,
    NO_RESPONSE
}
