/*
 * Builds and manages the SDK's on-screen content: a black root layout holding a resizable inner
 * layout, with a web view and a loading-screen overlay stacked inside it. createContentView must
 * run first, because it creates the layouts and views that every other public method reads or
 * changes. The loading screen shows a cached portrait or landscape image, scaled to fit 90% of the
 * display, and falls back to the application icon. A small image and a percentage text sit in its
 * bottom-right corner; the caller updates and rotates them through the getters and
 * rotateLoadingImageView. The caller can later hide the overlay, resize the inner layout, and
 * release the web view.
 */
package com.solvefen.lib.propeller;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class PropellerSDKResources {

    /**
     * Inner layout that holds the web view and the loading screen; updateResourceViews resizes it
     * inside the black outer layout created by createContentView.
     */
    private ViewGroup mContentLayout;
    private PropellerSDKWebView mWebView;
    private ViewGroup mLoadingScreenLayout;
    private ImageView mLoadingScreenImageView;
    private TextView mLoadingScreenLoadingTextView;
    private ImageView mLoadingScreenLoadingImageView;
    /**
     * Size in pixels of the small loading image, converted from the dp constants; it is kept so
     * both rotation paths can pivot about the image's centre.
     */
    private float mLoadingImageWidth;
    private float mLoadingImageHeight;

    /**
     * White at alpha 160 out of 255, so the progress text is partly transparent over the
     * loading-screen background.
     */
    private static final int LOADING_SCREEN_LOADING_TEXT_COLOR = Color.argb(160,255, 255, 255);
    /**
     * The sizes, margin and text size below are in dp and are converted with the display metrics
     * when the views are built.
     */
    private static final float LOADING_SCREEN_LOADING_IMAGE_VIEW_WIDTH = 15;
    private static final float LOADING_SCREEN_LOADING_IMAGE_VIEW_HEIGHT = 15;
    private static final float LOADING_SCREEN_LOADING_ELEMENT_MARGIN_SIZE = 5;
    private static final float LOADING_SCREEN_LOADING_TEXT_SIZE = 15;
    /**
     * Share of the display width and height given to the loading-screen image; a 1080x1920 display
     * gives a 972x1728 canvas.
     */
    private static final float LOADING_SCREEN_IMAGE_CANVAS_RATIO = 0.9f;
    /**
     * Embedded Base64 image data, decoded by PropellerSDKUtil.getBitmapFromBase64String into the
     * small loading image that rotateLoadingImageView turns.
     */
    private static final String LOADING_IMAGE_ANIMATION = "iVBORw0KGgoAAAANSUhEUgAAADwAAABBCAYAAACNQMdtAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyhpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMDE0IDc5LjE1Njc5NywgMjAxNC8wOC8yMC0wOTo1MzowMiAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTQgKE1hY2ludG9zaCkiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6ODRFMDJEODM1Q0QyMTFFNDg0MkZFMTBEODJFQjk0MkEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6ODRFMDJEODQ1Q0QyMTFFNDg0MkZFMTBEODJFQjk0MkEiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDo4NEUwMkQ4MTVDRDIxMUU0ODQyRkUxMEQ4MkVCOTQyQSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDo4NEUwMkQ4MjVDRDIxMUU0ODQyRkUxMEQ4MkVCOTQyQSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PpjyuK4AAAlSSURBVHja3JtLjBxXFYarq6rn4elp24lnxmTsGCdAHPMKCkiAeAgSQEkUQCCQEAhYJUoE7FjBhg2bILLKCiEhNmTDQ7DgsUABK5AHCgZLTuw8sBMnJhl7PDPunu7p6qrKvfJ35KOrutXdM9UjZ650NN3T1VX3v+ec//z3VHUtz/Ngm0bN2F5jTd63jF0ItnnUthGwgG4YWzA2b2za2GvGzhtb2YmA3XHY2LsAftbYq8be2MmA7YiNHQF4F9CneL0jAcu40dgtxiaNXTb27Di8fS0BDsjt95HrdryIVTbC4Noarxs7Ycx6YYMwP7KTAdvxf2MvQWRrxm6qEvS1CFhC+aKxKUC/HduxgO04bSwivNeN3Wrs+p0MeJWctl7uk9PvMVZXImZHAZZ8jgHXJa/foer3oZ0GeA2gIaDbxhaNzRhL0OZ3XCuA30Y4bmV00NgTvE/J6xt5f9zYDcY+N4qsq2IsEl423PZDME8a+0UF524hSCRvO2w8XsDLx4x9nXw/Pk7ANjo+Zex21NEe/mel4Tljv6pIDyfO+5SQ3ov0PGPsJF62RPe/qgFbQF8w9lGUkGXQZbZ4PSbyYy5exdigNOlh3+9TWvssdfrjeHq9KsD2hN8wdjPC4GWHUK4z9g92O1WNHl6tKeD2/S51zBILPGvsw8b+ulXAlnweNHYnq3caoEJ6bSZjJ/LbismvX+DhPpFWJ+RXiIQezjjBImyKpS1hPGzsHvaqSzCl9mwPFfQEx4xb72cAbqg876nj37/ZsmQp/yHKwHNcSIDW8HaiysaTYyhvdc88Q6W6+mpudi99kPQaCbD17E+M7YYJY+d7XcIoAvC5qveuiiQjJ6zldaTe5wr8LkJ7JMA/AOw5B2wEUK2A7OevsLpVjwlf80LNP+Z1rmr1vlEAf4c96NkCsAnAQnXRDNYex5gqIK1ApZWE/QTzkFK212FyL+DbjH1elRz3AmvObqVGGI2jzRohaHoDjmuwMKlDarODAFtvPkBNS5wtWAzYDifLVW3sBePpMu5h0n0PU4vn59Wc5LMJvl8K+Iu0VC4UeDcFcOwsRO4wddVNvXyAKJHjiqKgWQbYhsRdyLVagedb5IbOqZCF6BWFTwW5u98TOTK/ZfbIh9ADRbXaC/hjxg5ASDXn5H28W1dsKN7t4+HZzXYhPOMg10s9ZNvhs1s5LhtGSWrAd+LFoi+ts9J1pw7KSlrAc+yBqxhNNgPrnkWsE4kztH3WPMflPsD25Idh2lrBlzqeE+iCb8PnaAVga4DIPN6VcQkJuauExRMf4HcjMpKCsiAiw7fREEZsMYG5LermD1FmOh6v1SDVwzQcVkqkZ6fMw0nBBURC9gGfAlAXfSlPGXb3FhTVBxEMrRI+EBV1VM0n8ITz5SLA0yT+qsd7PXXxDPChE97S6ViBbEYFfQP72N0FpBmoBZV2z83MK/EsTMjnq0WENE+B3ii4SFpw0gRwNWdhpjmf3T5+gNePl0hOEQaLpEFCaSkC0GWBD7NzW1YLH5QAbhcBnoH1uh7AmZpEyMQEdKo6EBPUzjY5dpTJnWRjkXA90b0NCCdTDQRX0PT4vMm55ljQzoDmxSQtp3Wnrvdiz/YrcPKyVpBHsdpAyPEzXCTHC5No80N4ep1IkoXUulwYXyRjTG2/njCe5pztAWBzwC05Zcye4+UYsJGHDVO1sQ4cddVm5UMlQBr8v81FNvBsk8/WsRZ/NenIzmsCoDN8J+aYFRYoGqIT26GNK0PEydlYedEHOPewt+RcqEBn5GVXLVSu0mUKEPN8vwhwXVWERG3q15zq4PPuLD23FafU/V5WI1FdQZ+oKCMG+W5dNdd2E8ITBc23vgMwKsjbQDUWNmDbfIiWVMz5/63+92XmsaSLc3+TOjhU4bahwm83nuwN8IaoqdTxtvBDm3MPAzajhp9S3rXc8Uljj+kJL3mIYJgF0DuSC3hCRMoCLJyMICmFUzpIx8tOK6ds8RoAlUaiXfT7gitPEzyrAdtJPs8Bm2njhgCTlu0ylgC6oZg+dCxSLd8suHrzbI3vR0MsfE462TkcUzu3b8EnjxVtnyzgOxyCytVk8pILi5aOVHlpw8JTlJMUZo6cTmOmOCRVfBCNmFa2Jft32lK2jH2TvfRpmvKFgNsFe92oQEYWAa4r8RKr88rdgFhJz0R1TTKnXzYKUMnrBTz7H2PvNPYlzm+v+083pWRiJ7ljMK8SPlfCIhsQWjW8ueFJiUw12tZY3IRF2gxZ5qp8/Zl++GeNfUTtsiyep4KSCR0j5jPHw/EAD4u0nC7pUARqE3IdC9tU2rxfsutxgaZqU3OGyLnf2CcgOimNfyj0jHoSz4J9hC90VQQsQ2zxEDWwNeSxkarjHSKjX8LoEm3C4lPqf4tKwUXkrr2h93QwoOdjQ/lvxr5CTkfqmGgAcYmXZwCQDMhHIaiI6iD1WKRo7lwvVJsOzfL6BkCNbebjPrCuh6V2PcLJ1qD6M3htAQ+GQ+jYSyMSUOCQVu7RAz4ZnAP2v8YeHUTpelhgPwNcSJjNQmrSey7LZ7mRNb0J9ZYr6anLVF9Z5gn1A8OA9QkLG9Z/Yf/Zheqtivo1qxgMQWCzeDsNxjek6TDHnB8d5ku+8PxpcOVG2kFC1D688gz5cWAAkBSwTed2SFVD8nsO8vqNsT+OolJ87c0foWUnVZP+53QSFkpAS+N+GtBpxV6dgYlfIv2eGXW34xv2xxffh71teH+N/z9MqC8M4elmcPWpua16tEFKWSb/nbFfBlceTRyNGYd4It6KhB8a+0xw5WbbKVb4u2zHzpcwsii1VRi+PuL8YtVVkd9CPFXUb64SsITpQ6ikB/GwFSrfw/vnSuq01MwVQE+oGqrLjjw6Eat7ReuE7gto5a3f1hjxNw9fBdwTatPwbXrKS0wwLKmxLSJij5KWqVJ3q5xjheu8EVT8ZMFmfuQxSU7qmvhpY/dCVK97NhvS1XyR/lKXlEh53QrG84zIlgGX3T2wz3Ldjka+WKCUanj2OUCfD7Z5jONnPLfRTLgluPocZs/Zme0jV21q/CkY86/Rxg1Yhm2N2ruJR4Kr94xaSg/HsP1FCOnpYDzPeW0bYBlWrb0X4IuoI3n8aQPPN3l9gtJznA3IWxKwC34/pWwWoHshu0le27+vUIr+xcal+1YFXDQaANePHUWq8XepSnn6pgADAAYw98JcdZFWAAAAAElFTkSuQmCC";

    public View createContentView(Context context, PropellerSDKOrientation orientation)
    {
        // Both children are built before the layouts that hold them, so the fields are set before
        // any getter or show/hide call is used.
        mWebView = createWebView(context);
        mLoadingScreenLayout = createLoadingScreenLayout(context, orientation);

        RelativeLayout.LayoutParams resourcesLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // In RelativeLayout rules, -1 is RelativeLayout.TRUE; centring keeps the inner layout in
        // the middle when updateResourceViews shrinks it, leaving a black border from the outer
        // layout.
        resourcesLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        mContentLayout = new RelativeLayout(context);
        mContentLayout.setLayoutParams(resourcesLayoutParams);
        // The loading screen is added after the web view, so it draws on top of it and covers it
        // until hideLoadingScreen is called.
        mContentLayout.addView(mWebView);
        mContentLayout.addView(mLoadingScreenLayout);

        RelativeLayout contentLayout = new RelativeLayout(context);
        contentLayout.setBackgroundColor(Color.BLACK);
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.addView(mContentLayout);

        return contentLayout;
    }

    private PropellerSDKWebView createWebView(Context context)
    {
        PropellerSDKWebView webView = new PropellerSDKWebView(context);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        webView.enableMultiTouch(false);
        // Uses the same colour as the loading screen, so no different colour appears when the
        // overlay is hidden; Color.parseColor throws IllegalArgumentException if the stored string
        // is not a valid colour.
        webView.setBackgroundColor(Color.parseColor((String) PropellerSDKDynamicData.COLOR_LOADING_SCREEN.value(context)));
        return webView;
    }

    private ViewGroup createLoadingScreenLayout(Context context, PropellerSDKOrientation orientation)
    {
        RelativeLayout loadingScreenLayout = new RelativeLayout(context);
        loadingScreenLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loadingScreenLayout.setBackgroundColor(Color.parseColor((String)PropellerSDKDynamicData.COLOR_LOADING_SCREEN.value(context)));

        // A null result means there is no usable cached image for this orientation, or decoding or
        // scaling failed, so the application icon is decoded instead.
        Bitmap imageBitmap = getLoadingScreenImage(context, orientation);

        if(imageBitmap == null) {
            imageBitmap = BitmapFactory.decodeResource(context.getResources(), PropellerSDKUtil.getApplicationIconResId(context));
        }


        // The view is sized to the bitmap exactly and uses CENTER, so the image is shown at its
        // decoded size without further scaling. An icon that does not decode to a bitmap (a vector
        // or adaptive icon) leaves the view empty.
        RelativeLayout.LayoutParams loadingScreenImageLayoutParams = imageBitmap == null
                ? new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                : new RelativeLayout.LayoutParams(imageBitmap.getWidth(), imageBitmap.getHeight());
        loadingScreenImageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        mLoadingScreenImageView = new ImageView(context);

        mLoadingScreenImageView.setLayoutParams(loadingScreenImageLayoutParams);
        mLoadingScreenImageView.setImageBitmap(imageBitmap);
        mLoadingScreenImageView.setScaleType(ImageView.ScaleType.CENTER);

        loadingScreenLayout.addView(mLoadingScreenImageView);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Example: at a density of 2.0, the 5 dp margin becomes 10 px, and the 15 dp image box
        // becomes 30x30 px.
        int loadingElementMarginSize = Math.round(PropellerSDKUtil.dipsToPx(metrics, LOADING_SCREEN_LOADING_ELEMENT_MARGIN_SIZE));
        // The 15 dp text size is converted to pixels and then to the sp unit that
        // TextView.setTextSize(float) expects.
        float loadingTextSize = PropellerSDKUtil.pxToSp(metrics, PropellerSDKUtil.dipsToPx(metrics, LOADING_SCREEN_LOADING_TEXT_SIZE));

        //Loading text view
        mLoadingScreenLoadingTextView = new TextView(context);

        // Starts at 0%; the caller is expected to update the text through getLoadingTextView.
        mLoadingScreenLoadingTextView.setText("0%");
        mLoadingScreenLoadingTextView.setTextSize(loadingTextSize);
        mLoadingScreenLoadingTextView.setTypeface(null, Typeface.BOLD);
        mLoadingScreenLoadingTextView.setTextColor(LOADING_SCREEN_LOADING_TEXT_COLOR);

        mLoadingImageWidth = PropellerSDKUtil.dipsToPx(metrics, LOADING_SCREEN_LOADING_IMAGE_VIEW_WIDTH);
        mLoadingImageHeight = PropellerSDKUtil.dipsToPx(metrics, LOADING_SCREEN_LOADING_IMAGE_VIEW_HEIGHT);

        //Loading image view
        LinearLayout.LayoutParams loadingImageLayoutParams = new LinearLayout.LayoutParams(Math.round(mLoadingImageWidth), Math.round(mLoadingImageHeight), 0);
        loadingImageLayoutParams.rightMargin = loadingElementMarginSize;

        // Reuses the local variable; the large loading-screen bitmap is already attached to its
        // own view.
        imageBitmap = PropellerSDKUtil.getBitmapFromBase64String(LOADING_IMAGE_ANIMATION);

        mLoadingScreenLoadingImageView = new ImageView(context);
        mLoadingScreenLoadingImageView.setImageBitmap(imageBitmap);
        // CENTER_INSIDE scales the decoded image down to fit the 15 dp box; the pre-API-11
        // rotation path later replaces this with MATRIX.
        mLoadingScreenLoadingImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mLoadingScreenLoadingImageView.setLayoutParams(loadingImageLayoutParams);

        RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The image and text row sits in the bottom-right corner, inset by the same margin from
        // the right and bottom edges.
        loadingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        loadingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        loadingLayoutParams.rightMargin = loadingElementMarginSize;
        loadingLayoutParams.bottomMargin = loadingElementMarginSize;

        LinearLayout loadingLayout = new LinearLayout(context);
        loadingLayout.setGravity(Gravity.CENTER_VERTICAL);
        loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
        loadingLayout.addView(mLoadingScreenLoadingImageView);
        loadingLayout.addView(mLoadingScreenLoadingTextView);
        loadingLayout.setLayoutParams(loadingLayoutParams);

        loadingScreenLayout.addView(loadingLayout);

        return loadingScreenLayout;
    }

    public TextView getLoadingTextView()
    {
        return mLoadingScreenLoadingTextView;
    }

    public ImageView getLoadingImageView()
    {
        return mLoadingScreenLoadingImageView;
    }

    /**
     * View.setRotation exists only from API 11 (Honeycomb), so older devices rotate the drawn
     * image with a matrix instead of rotating the view itself.
     */
    public void rotateLoadingImageView(float angle)
    {

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            this.rotateImageView(angle);
        }
        else
        {
            this.rotateImageView11(angle);
        }
    }

    private void rotateImageView(float angle)
    {
        Matrix matrix = new Matrix();

        // Once set to MATRIX, the scale type stays that way, so later calls only replace the
        // matrix; each call builds a new matrix, so the angle is absolute, not added to earlier
        // turns.
        mLoadingScreenLoadingImageView.setScaleType(ImageView.ScaleType.MATRIX);
        // The pivot is the centre of the view box in pixels; for a 30x30 px box, it is (15, 15).
        matrix.postRotate(angle, mLoadingImageWidth/2, mLoadingImageHeight/2);

        mLoadingScreenLoadingImageView.setImageMatrix(matrix);
    }

    @TargetApi(11)
    private void rotateImageView11(float angle)
    {
        // Pivot values are in pixels relative to the view, so the image turns about its own
        // centre.
        mLoadingScreenLoadingImageView.setPivotX(mLoadingImageWidth/2);
        mLoadingScreenLoadingImageView.setPivotY(mLoadingImageHeight/2);
        mLoadingScreenLoadingImageView.setRotation(angle);
    }

    private Bitmap getLoadingScreenImage(Context context, PropellerSDKOrientation orientation)
    {
        Point displaySizePoint = PropellerSDKUtil.getDisplaySize(context);
        int  displayWidth = displaySizePoint.x;
        int  displayHeight = displaySizePoint.y;

        // Example: a display of 1080x1920 gives a canvas of round(972.0) by round(1728.0), or
        // 972x1728.
        return this.getLoadingScreenImage(context, orientation, Math.round(displayWidth * LOADING_SCREEN_IMAGE_CANVAS_RATIO), Math.round(displayHeight * LOADING_SCREEN_IMAGE_CANVAS_RATIO));
    }

    private Bitmap getLoadingScreenImage(Context context, PropellerSDKOrientation orientation, int canvasWidth, int canvasHeight)
    {
        String imagePath = null;
        // If the category is null, imagePath stays null, and the final overload returns null.
        PropellerSDKOrientation orientationCategory = orientation.category(context);

        if(orientationCategory != null) {
            PropellerSDKDynamicData imageDynamicData;

            switch (orientationCategory) {
                case PORTRAIT:
                    imageDynamicData = PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN;
                    break;
                case LANDSCAPE:
                    imageDynamicData = PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN;
                    break;
                // Any category other than portrait or landscape gets no cached image.
                default:
                    return null;
            }

            Bundle imageData = PropellerSDKStorage.loadCachedImageData(context);

            if (imageData == null) {
                return null;
            }

            // The cached bundle maps each dynamic-data key to a file path; a missing key gives
            // null, which also leads to a null result.
            imagePath = imageData.getString(imageDynamicData.key());
        }

        return this.getLoadingScreenImage(context, imagePath, canvasWidth, canvasHeight);
    }

    private Bitmap getLoadingScreenImage(Context context, String imagePath, int canvasWidth, int canvasHeight)
    {
        if(imagePath == null)
        {
            return null;
        }

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // This first pass reads only the image's width and height into the options; it allocates
        // no pixel memory.
        bitmapOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, bitmapOptions);

        int imageWidth = bitmapOptions.outWidth;
        int imageHeight = bitmapOptions.outHeight;

        // This is the factor by which the image must be divided to fit inside the canvas, taken
        // from the tighter dimension. Example: a 2000x1000 image on a 900x1800 canvas gives
        // max(2.222, 0.556) = 2.222.
        float aspectRatio = Math.max((float)imageWidth/canvasWidth, (float)imageHeight/canvasHeight);

        // Downsample while decoding, then scale to fit the canvas exactly
        int sampleSize = Math.max(Math.round(aspectRatio), 1);

        // Target size that keeps the aspect ratio. In the example, this is 900x450. A small
        // 300x200 image on the same canvas has a ratio of 0.333 and is scaled up to 900x600.
        int scaledImageWidth = Math.round(imageWidth / aspectRatio);
        int scaledImageHeight = Math.round(imageHeight / aspectRatio);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        // The second pass decodes pixels at the chosen sample size; it returns null if the file
        // cannot be decoded.
        Bitmap loadingScreenImage = BitmapFactory.decodeFile(imagePath, options);

        if(loadingScreenImage == null) {
            return null;
        }

        // Rescaling is done only when the sampled size differs from the target; createScaledBitmap
        // with filtering set to true gives smoother results.
        if(loadingScreenImage.getWidth() != scaledImageWidth || loadingScreenImage.getHeight() != scaledImageHeight) {
            Bitmap scaledBitmap = null;

            try {
                scaledBitmap = Bitmap.createScaledBitmap(loadingScreenImage, scaledImageWidth, scaledImageHeight, true);
            }
            catch (Exception ex){
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, ex, "Problem creating loading screen image bitmap");
            }

            // The sampled bitmap is recycled even when scaling threw an exception; in that case,
            // null is returned, and the caller falls back to the application icon.
            loadingScreenImage.recycle();
            loadingScreenImage = scaledBitmap;
        }

        return loadingScreenImage;
    }

    public WebView getWebView()
    {
        return mWebView;
    }

    /**
     * Calls free on the web view but keeps the reference, unlike cleanUpWebView; it does nothing
     * before createContentView or after cleanUpWebView.
     */
    public void freeWebView()
    {
        if(mWebView == null)
        {
            return;
        }

        mWebView.free();
    }

    public void cleanUpWebView()
    {
        if(mWebView == null)
        {
            return;
        }

        mWebView.cleanUp();
        // After this, mWebView is null, so getWebView returns null and later freeWebView or
        // cleanUpWebView calls return early; System.gc only asks the runtime to collect garbage.
        mWebView = null;
        System.gc();
    }

    /**
     * Changes the width and height on the inner layout's existing LayoutParams object. Example: a
     * 1080x1920 layout with a ratio of 0.5 gives 540x960. It returns true on every path and throws
     * NullPointerException if createContentView has not run.
     */
    public boolean updateResourceViews(Context context, int layoutWidth, int layoutHeight, float ratio)
    {
        ViewGroup.LayoutParams layoutParams = mContentLayout.getLayoutParams();
        layoutParams.width = Math.round(layoutWidth * ratio);
        layoutParams.height = Math.round(layoutHeight * ratio);
        return true;
    }

    public void showLoadingScreen()
    {
        // The check skips setVisibility when the overlay is already visible; both methods need
        // createContentView to have set mLoadingScreenLayout.
        if(mLoadingScreenLayout.getVisibility() != View.VISIBLE)
        {
            mLoadingScreenLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingScreen()
    {
        if (mLoadingScreenLayout.getVisibility() != View.GONE)
        {
            // GONE, not INVISIBLE, so the hidden overlay takes no space in the inner layout.
            mLoadingScreenLayout.setVisibility(View.GONE);
        }
    }
}
