package com.zentevik.pingify;

import android.support.v4.content.FileProvider;

/**
 * A file provider used to attach files from the app to share intents.
 */
public class LogFileProvider extends FileProvider {
}
