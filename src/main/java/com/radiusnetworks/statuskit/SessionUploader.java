/*
 * Uploads a session store's stale sessions and reports the last attempt time.
 */
package com.radiusnetworks.statuskit;

import java.util.Calendar;

interface SessionUploader {

    Calendar getLastUploadAttempt();

    void upload(SessionStore sessionStore);
}
