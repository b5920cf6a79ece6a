/*
 * Content URIs for the telepath data. Each one uses the authority com.obtatec.telepath, and its
 * last path segment selects the data set.
 */
package com.obtatec.telepath;

import android.net.Uri;

public class Telepath {

    // content provider user
    public static final Uri CUSTOMER_INFO_CONTENT_URI = Uri.parse("content://com.obtatec.telepath/customer_info");

    public static final Uri FEEDBACK_INFO_CONTENT_URI = Uri.parse("content://com.obtatec.telepath/feedback_info");

    public static final Uri SALEMAN_INFO_CONTENT_URI = Uri.parse("content://com.obtatec.telepath/saleman_info");

  // content provider areacode
    public static final Uri AREACODE_CONTENT_URI = Uri.parse("content://com.obtatec.telepath/areacode");

    /**
     * Unlike the others, its path segment matches none of the table names in
     * TelepathDatabaseHelper.Tables.
     */
    public static final Uri PARENT_AREACODE_CONTENT_URI = Uri.parse("content://com.obtatec.telepath/getparentareacode");
  
  //content provider reply_info
    public static final Uri REPLY_INFO_CONTENT_URI = Uri.parse("content://com.obtatec.telepath/reply_info");
}
