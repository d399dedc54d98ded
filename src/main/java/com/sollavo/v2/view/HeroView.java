/*
 * Shows a header with a title, an optional subtitle, a like bar and a large image, filled from a
 * show, a song or a post. The layout is inflated in a right-to-left or left-to-right form
 * depending on the locale. setImage builds a Fresco request and controller only when the URL
 * changes, choosing the scale type from the blur flag and using the current station's logo as the
 * failure image. When the final image is set and blurring is on, the listener fetches the decoded
 * image again, copies its bitmap and sets a blurred version as the image view's background.
 * setBlurBackground and setImageRatio must be called before setImage to affect that load.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;

@SuppressWarnings("UnusedDeclaration")
public class HeroView extends FrameLayout {

    public static final String HERO_VIEW_TAG = "HeroViewTag";

    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private LikeView mLikeView;
    private RatioImageView mIvImage;
    /**
     * Shown or hidden through setShowInfoVisibility.
     */
    LinearLayout aboutShowContainer;

    private ImageUtils mImageUtils;

    /**
     * URL of the last load started; setImage skips a repeated URL, and onFailure clears it so the
     * same URL is retried.
     */
    private String mImageUrl;
    private boolean useMeasuredDimm = false;
    /**
     * Zero by default, which leaves the image view's own ratio untouched.
     */
    private float imageRatio;
    /**
     * Selects FIT_CENTER scaling and turns on the blurred background in the controller listener.
     */
    private boolean mBlurBackground;

    /**
     * Kept so the controller listener can fetch the same decoded image after it is shown.
     */
    private ImageRequest request;

    private boolean isSongHero = false;

    public HeroView(Context context) {
        this(context, null);
    }

    public HeroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        int layoutId = LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl : R.layout.view_hero;
        LayoutInflater.from(context).inflate(layoutId, this, true);
        // In the layout editor the child lookups are skipped, so every field and setter that uses
        // them stays unusable there.
        if (!isInEditMode()) {
            mTvTitle = (TextView) findViewById(R.id.hero_title);
            mTvSubtitle = (TextView) findViewById(R.id.hero_subtitle);
            mLikeView = (LikeView) findViewById(R.id.hero_like_view);
            mIvImage = (RatioImageView) findViewById(R.id.hero_img);
            aboutShowContainer = (LinearLayout) findViewById(R.id.about_show);
            mImageUtils = new ImageUtils(context);
            ViewCompat.setTransitionName(this, "hero");
        }
    }

    public RatioImageView getImageView() {
        return mIvImage;
    }

    public void setBlurBackground(boolean blurBackground) {
        this.mBlurBackground = blurBackground;
    }

    public void setShowInfoVisibility(boolean isVisible) {
        aboutShowContainer.setVisibility(isVisible ? LinearLayout.VISIBLE : LinearLayout.GONE);
    }

    /**
     * Makes the image fill this view and has it size from its measured dimensions.
     */
    public void configureHeroImage() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mIvImage.setLayoutParams(lp);
        mIvImage.useMeasuredDimention(true);
    }

    /**
     * Unlike the two-argument overload, this one also binds the like view to the show.
     */
    public void setShow(ShowModel show) {
        setTitle(show.getName());
        setSubtitle(show.getDescription());
        setImage(show.getImageUrl());
        isSongHero = false;

        mLikeView.setShow(show);
    }

    /**
     * Leaves the like view as it was and takes the image URL separately from the show.
     */
    public void setShow(ShowModel show, String showImageUrl) {
        setTitle(show.getName());
        setSubtitle(show.getDescription());
        setImage(showImageUrl);
        isSongHero = false;
    }

    public void setSong(SongModel song) {
        setTitle(song.getTitle());
        setSubtitle(song.getArtist());
        setImage(song.getImageUrl());
        isSongHero = true;

        mLikeView.setSong(song);
    }

    /**
     * The ratio set here is replaced inside setImage if setImageRatio stored a positive value.
     */
    public void setPost(PostModel post) {
        setTitle(post.getTitle());
        setSubtitle(post.getSubtitle());
        // The default ratio used when the post has none is 16:9.
        mIvImage.setImageRatio((float) post.getImageRatio(16f / 9f));
        setImage(post.getImageUrl());
        isSongHero = false;

        mLikeView.setSong(post.getSong());
    }

    public boolean getIsSongHero() {
        return isSongHero;
    }

    public void needToUseMeasuredDimm(boolean needToUseMeasuredDimm) {
        useMeasuredDimm = needToUseMeasuredDimm;
    }

    public void setTitle(CharSequence text) {
        mTvTitle.setText(text);
    }

    /**
     * Matching the subtitle's right padding to the title's compound padding keeps both texts clear
     * of the icon's column; a resId of 0 removes the icon.
     */
    public void setTitleIcon(int resId) {
        mTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
        int padding = mTvTitle.getCompoundPaddingRight();
        mTvSubtitle.setPadding(mTvSubtitle.getPaddingLeft(), mTvSubtitle.getPaddingTop(), padding, mTvSubtitle.getPaddingBottom());
    }

    /**
     * Null or empty text hides the subtitle and leaves its previous text in place.
     */
    public void setSubtitle(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            mTvSubtitle.setText(text);
            mTvSubtitle.setVisibility(VISIBLE);
        } else {
            mTvSubtitle.setVisibility(GONE);
        }
    }

    /**
     * INVISIBLE keeps the bar's space in the layout, so hiding it does not shift other content.
     */
    public void hideLikeView() {
        findViewById(R.id.newHeroLikeBarContainer).setVisibility(INVISIBLE);
    }

    public void showLikeView() {
        findViewById(R.id.newHeroLikeBarContainer).setVisibility(VISIBLE);
    }

    /**
     * Only stored; it takes effect at the next setImage call that loads a new URL.
     */
    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public void setImage(String imgUrl) {
        // Calling twice with the same URL does nothing the second time, even if the blur flag or
        // ratio changed in between.
        if (TextUtils.isEmpty(mImageUrl) || !mImageUrl.equals(imgUrl)) {
            ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.CENTER_CROP;
            if (mBlurBackground) {
                scaleType = ScalingUtils.ScaleType.FIT_CENTER;
            }

            if (imageRatio > 0) {
                mIvImage.setImageRatio(imageRatio);
            }
            mImageUrl = imgUrl;

            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imgUrl)).setProgressiveRenderingEnabled(true)
                    .setLocalThumbnailPreviewsEnabled(true).build();

            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(request);
            // Passing the old controller lets Fresco reuse it instead of building a new one.
            DraweeController controller = controllerBuilder.setControllerListener(controllerListener).setOldController(mIvImage.getController()).build();

            // The hierarchy is rebuilt on every load so the scale type follows the current blur
            // flag.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(scaleType)
                    .setFailureImage(SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId()).build();
            mIvImage.setHierarchy(hierarchy);
            mIvImage.setController(controller);
        }
    }

    /*
                   CONTROLLER LISTENER
     */

    ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {

        // Only acts when blurring is on; if the decoded result is not yet available, getResult
        // gives null and no background is set.
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            if (mBlurBackground) {
                try {
                    DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, getContext());
                    // each getResult() is a reference of its own to close, as is the data source
                    CloseableReference<CloseableImage> imageReference = dataSource.getResult();
                    try {
                        if (imageReference != null) {
                            Bitmap bitmap = ((CloseableBitmap) imageReference.get()).getUnderlyingBitmap();
                            if (bitmap != null) {
                                // The copy is made so the blur works on a bitmap that stays valid
                                // after the pipeline's reference is closed below.
                                bitmap = bitmap.copy(bitmap.getConfig(), false);

                                Bitmap blurBitmap = mImageUtils.getBlurredBackground(bitmap, 160, 90);
                                // A null or recycled blur result leaves the existing background
                                // unchanged.
                                if (blurBitmap != null && !blurBitmap.isRecycled()) {
                                    ImageUtils.setBackground(mIvImage, blurBitmap);
                                }
                            }
                        }
                    } finally {
                        // Both are released in finally, so a throw while blurring still frees the
                        // pipeline's image.
                        CloseableReference.closeSafely(imageReference);
                        dataSource.close();
                    }
                } catch (IllegalStateException | NullPointerException | OutOfMemoryError e) {
                    Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
                    e.printStackTrace();
                    mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
        }

        @Override
        public void onRelease(String id) {
            super.onRelease(id);
        }

        // Clearing the stored URL makes the next setImage with the same URL start a fresh load.
        @Override
        public void onFailure(String id, Throwable throwable) {
            Logger.logE("ERROR: HeroView.setImage().onFailure() -> Something happened with bitmap ");
            mImageUrl = null;
            mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    };
}
