// Stand-in for Twitter Kit's tweet composer. It keeps what it is given to post (tweet.txt with the
// text and hashtags, and the image) in a new folder under the one named by the system property
// tweets.dir (default: tweets under java.io.tmpdir), answers with the upload result broadcast and
// closes.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.twitter.sdk.android.core.TwitterSession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ComposerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String result = "UPLOAD_SUCCESS";
        try {
            Path root = Paths.get(System.getProperty("tweets.dir", System.getProperty("java.io.tmpdir") + "/tweets"));
            Path dir = Files.createTempDirectory(Files.createDirectories(root), "tweet");
            String text = intent.getStringExtra("text") + " " + intent.getStringExtra("hashtags");
            Files.write(dir.resolve("tweet.txt"), text.getBytes(StandardCharsets.UTF_8));
            Uri image = intent.getParcelableExtra("image");
            if (image != null) {
                try (InputStream in = getContentResolver().openInputStream(image)) {
                    Files.copy(in, dir.resolve("image"));
                }
            }
        } catch (IOException e) {
            result = "UPLOAD_FAILURE";
        }
        sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer." + result).setPackage(getPackageName()));
        finish();
    }

    public static class Builder {

        private final Intent intent;

        public Builder(Context context) {
            intent = new Intent(context, ComposerActivity.class);
        }

        public Builder session(TwitterSession session) {
            return this;
        }

        public Builder image(Uri image) {
            intent.putExtra("image", image);
            return this;
        }

        public Builder text(String text) {
            intent.putExtra("text", text);
            return this;
        }

        public Builder hashtags(String... hashtags) {
            intent.putExtra("hashtags", String.join(" ", hashtags));
            return this;
        }

        public Intent createIntent() {
            return intent;
        }
    }
}
