/*
 * Plain fields of one playlist track; each string starts empty rather than null.
 */
package com.cydevia.lagupeterpan;

/**
 * One track of a playlist.
 */
final class AudioItem {

    /** The track's URL */
    String file = "";
    String title = "";
    String description = "";
    String type = "";
    /** Read from the loaded file, empty until then */
    String duration = "";
}
