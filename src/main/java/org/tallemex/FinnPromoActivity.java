/*
 * Shows a promotion screen: a store button opens R.string.finn_url, the icons finn_is_1 to
 * finn_is_5 are tinted with the branding status bar colour, and a video button copies a raw video
 * resource into app storage and opens it in an external player. The copy is deleted when the
 * player returns, matched by REQUEST_DELETE_WHEN_VIEWED.
 */
package org.tallemex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import org.tallemex.util.BNGStyriaBranding;
import org.tallemex.util.CopyStream;
import org.bikenatureguide.R;

public class FinnPromoActivity extends Activity  {

    private static final int REQUEST_DELETE_WHEN_VIEWED = 1389;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finn_promo);

        colorFinnIsImages();
    }

    public void routeToStore(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.finn_url)));
        startActivity(intent);
    }

    private void colorFinnIsImages() {
        BNGStyriaBranding styriaBranding = new BNGStyriaBranding();
        styriaBranding.initCurrentThemeAttributes(getTheme());
        // Runs for i = 1 to 5; ids are resolved by name, and a name with no id gives 0 and is
        // skipped.
        for (int i = 1; i < 6; ++i) {
            String imageName = "finn_is_" + i;
            int imageId = getResources().getIdentifier(imageName, "id", getPackageName());
            if (0 != imageId) {
                ImageView view = (ImageView) findViewById(imageId);
                Drawable drawable = view.getDrawable();
                // The drawable is mutated before tinting so its shared constant state is not
                // tinted elsewhere.
                drawable = DrawableCompat.wrap(drawable).mutate();
                DrawableCompat.setTint(drawable, styriaBranding.getBrandedStatusBarColor());
            }
        }
    }

    private File getFinnPromoFile() {
        return new File(getFilesDir() + File.separator + "finnpromo.mp4");
    }

    public void showVideo (View view) {
        File finnPromoFile = getFinnPromoFile();
        try {
            Log.d("BCGApp", "extracting " + getFinnPromoFile());
            // store the extracted video
            FileOutputStream out = this.openFileOutput(finnPromoFile.getName(), Context.MODE_WORLD_READABLE);
            new CopyStream(getResources().openRawResource(R.raw.finnmount), out).execute();

            Intent intent = new Intent(Intent.ACTION_VIEW);

            // set the data and type. Use a generic type for video
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(Uri.fromFile(finnPromoFile), "video/*");
            // The request code ties the player's return to the deletion in onActivityResult.
            this.startActivityForResult(intent, REQUEST_DELETE_WHEN_VIEWED);
        }
        catch (Exception e) {
            Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The file is deleted whatever the result code.
        if (REQUEST_DELETE_WHEN_VIEWED == requestCode) {
            getFinnPromoFile().delete();
            Log.d("BCGApp", "deleting " + getFinnPromoFile());
        }
    }

}
