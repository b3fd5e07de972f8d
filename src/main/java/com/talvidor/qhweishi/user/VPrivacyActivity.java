/*
 * Shows the first page of the bundled privacy.pdf as an image. PdfRenderer needs a seekable file
 * descriptor, not an asset stream, so the asset is copied into the cache directory, opened
 * read-only and its page 0 rendered to a bitmap. The renderer and the open page are kept in fields
 * so they can be closed later.
 */
package com.talvidor.qhweishi.user;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VPrivacyActivity extends BaseActivity {

    private ImageView pdfImageView;
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vprivacy);
        pdfImageView = findViewById(R.id.vprivacy_image);
        getWindow().setStatusBarColor(Color.WHITE);

        try {
            openPdfFromAssets("privacy.pdf");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void openPdfFromAssets(String fileName) throws IOException {
        File pdfFile = new File(getCacheDir(), fileName);
        // The copy is skipped when the cache file exists, so a replaced asset isn't seen until the
        // cache is cleared.
        if (!pdfFile.exists()) {
            InputStream asset = getAssets().open(fileName);
            FileOutputStream output = new FileOutputStream(pdfFile);
            byte[] buffer = new byte[1024];
            int size;
            while ((size = asset.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
            output.close();
            asset.close();
        }

        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        pdfRenderer = new PdfRenderer(fileDescriptor);

        // 默认显示第一页
        showPage(0);
    }

    private void showPage(int index) {
        // An index at or past the page count does nothing; PdfRenderer allows only one open page
        // at a time.
        if (pdfRenderer != null && pdfRenderer.getPageCount() > index) {
            // Close the current page before opening another one
            if (currentPage != null) {
                currentPage.close();
            }

            currentPage = pdfRenderer.openPage(index);
            // The bitmap takes the page's size in points: a 595 by 842 page gives a 595 x 842
            // ARGB_8888 bitmap, about 2 MB at 4 bytes per pixel.
            Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfImageView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The page is closed before the renderer, since closing a renderer that still has an open
        // page throws.
        if (currentPage != null) {
            currentPage.close();
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
    }
}
