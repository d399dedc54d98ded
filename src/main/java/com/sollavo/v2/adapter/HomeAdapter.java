/*
 * Feeds a RecyclerView home screen with an optional hero item at position 0, followed by a list of
 * tiles. Whether the hero appears, and as a show or a song, depends on mHeroType together with
 * whether a current show or playing song is set. getItemViewType(0) decides this, and getItemCount
 * and getTilePosition both shift tile indexes by one when the hero is present. The setters store
 * new state and call notifyDataSetChanged, and most of them skip the refresh when the value is
 * unchanged. Tile layout, text, icon placement and image scaling all branch on isTileHasMargins,
 * which is fixed once in the constructor.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel.HeroType;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.TwitterTextView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = HomeAdapter.class.getSimpleName();
    /**
     * TYPE_SHOW and TYPE_SONG both reach the default branch of onCreateViewHolder and
     * onBindViewHolder, so they share HeroViewHolder. Only TYPE_FEED builds a tile.
     */
    private static final int TYPE_SHOW = 0;
    private static final int TYPE_SONG = 1;
    private static final int TYPE_FEED = 2;
    private final List<TileModel> mTiles;
    private OnItemClickListener mListener;
    private ShowModel mCurrentShow;
    private SongModel mPlayingSong;
    private HeroType mHeroType;
    private String mHeroImage;
    private float mHeroRatio;
    /**
     * Evaluates to 1.0, a square ratio.
     */
    private static final float TILE_IMG_RATIO = 320f / 320f;
    private Context context;
    /**
     * Read by the inner holders. It chooses the tile layout, whether the title is set, the
     * subtitle source, the image scale type and whether the image container is resized.
     */
    private boolean isTileHasMargins = false;

    public interface OnItemClickListener {
        void onHeroClick(ShowModel show, View view);

        void onTileClick(TileModel tile, int position, View view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Margins are on only when client features report three columns and the tile-margin flag. Null
     * features leave the flag false, while a NullPointerException during the lookup sets it true.
     */
    public HomeAdapter(Context context) {
        mTiles = new ArrayList<>();
        try {
            this.context = context;
            ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            if (clientFeatures != null) {
                isTileHasMargins = clientFeatures.getNumOfColumns() == 3 && clientFeatures.getUseTileMargin();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            isTileHasMargins = true;
        }
    }

    public void setCurrentShow(ShowModel currentShow) {
        Log.d(TAG, "setting current show");
        // A null currentShow throws here because equals is called on the argument.
        boolean isSameShow = currentShow.equals(mCurrentShow);
        if (!isSameShow) mCurrentShow = currentShow;
        // A new show triggers a refresh unless the hero is showing a song, because the show is then
        // not on screen.
        if ((mHeroType == null || mHeroType != HeroType.SONG || mPlayingSong == null) && !isSameShow) {
            Log.d(TAG, "current show is set");
            notifyDataSetChanged();
        }
    }

    public void setPlayingSong(SongModel currentSong) {
        Log.d(TAG, "setting current song");
        // If both the stored and the new song are null, isSameSong is false, so a refresh can
        // still fire with nothing changed.
        boolean isSameSong = mPlayingSong != null && mPlayingSong.equals(currentSong);
        if (!isSameSong) mPlayingSong = currentSong;
        // A refresh is needed only when the hero could show the song, which means the hero type is
        // unset or SONG.
        if ((mHeroType == null || mHeroType == HeroType.SONG) && !isSameSong) {
            Log.d(TAG, "current song is set");
            notifyDataSetChanged();
        }
    }

    public void setHeroType(@Nullable HeroType heroType) {
        // While mHeroType is null, every call refreshes, even one that passes null again.
        if (mHeroType == null || mHeroType != heroType) {
            mHeroType = heroType;
            notifyDataSetChanged();
        }
    }

    public void setHeroImage(@Nullable String heroImage) {
        // Compared with equals. While mHeroImage is null, every call refreshes, including one that
        // passes null.
        if (mHeroImage == null || !mHeroImage.equals(heroImage)) {
            mHeroImage = heroImage;
            notifyDataSetChanged();
        }
    }

    /**
     * The feed is replaced wholesale and always refreshed. A null list leaves the adapter with no
     * tiles.
     */
    public void setFeed(@Nullable List<TileModel> tiles) {
        mTiles.clear();
        if (tiles != null) mTiles.addAll(tiles);
        notifyDataSetChanged();
    }

    public void setHeroRatio(float ratio) {
        // Exact float comparison, so any tiny difference triggers a full refresh.
        if (mHeroRatio != ratio) {
            mHeroRatio = ratio;
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.e("Timing", "onCreateViewHolder");
        switch (viewType) {
            case TYPE_FEED:
                final int resId;
                if (isTileHasMargins) {
                    resId = R.layout.item_home_tile;
                } else {
                    resId = R.layout.item_home_tile_new;
                }
                // attachToRoot is false because RecyclerView attaches the item view itself. The
                // parent is still passed so the layout params are resolved.
                final View tileView = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
                Log.e("Timing", "onCreateViewHolder. Created TileViewHolder");
                return new TileViewHolder(tileView);
            default:
                // The hero is built in code rather than inflated, spanning the full width with
                // height wrapping its content.
                final HeroView heroView = new HeroView(parent.getContext());
                final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                heroView.setLayoutParams(params);
                return new HeroViewHolder(heroView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.e("Timing", "BindViewHolder with position - " + position);
        // Dispatches on the type the holder was created with, which matches the branches in
        // onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case TYPE_FEED:
                ((TileViewHolder) holder).bindTile();
                break;
            default:
                ((HeroViewHolder) holder).bindHero();
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Adds one slot when position 0 resolves to a hero. Example: 5 tiles with hero type SHOW
        // and a current show gives 6. With no show, the hero is dropped and the count is 5.
        return mTiles.size() + (getItemViewType(0) == TYPE_FEED ? 0 : 1);
    }

    private int getTilePosition(int adapterPosition) {
        // Converts an adapter position to an mTiles index. With a hero present, adapter position 3
        // maps to tile 2. Without one, positions map unchanged.
        return getItemViewType(0) != TYPE_FEED ? adapterPosition - 1 : adapterPosition;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be a hero. A SONG hero falls back to the show when no song is
        // playing. Every other case returns TYPE_FEED, so the first tile takes position 0.
        if (position == 0 && mHeroType != null) {
            switch (mHeroType) {
                case SONG:
                    if (mPlayingSong != null) {
                        return TYPE_SONG;
                    }
                    if (mCurrentShow != null) {
                        return TYPE_SHOW;
                    }
                    break;
                case SHOW:
                case IMAGE:
                    if (mCurrentShow != null) {
                        return TYPE_SHOW;
                    }
                    break;
            }
        }
        return TYPE_FEED;
    }

    /**
     * Unlike getItemViewType, SHOW and IMAGE also count as a header when only a hero image is set
     * and there is no current show.
     */
    public boolean isHeader(int position) {
        if (position == 0 && mHeroType != null) {
            switch (mHeroType) {
                case SONG:
                    return mPlayingSong != null || mCurrentShow != null;
                case SHOW:
                case IMAGE:
                    return mCurrentShow != null || !TextUtils.isEmpty(mHeroImage);
            }
        }
        return false;
    }

    public class TileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvTitle;
        TwitterTextView tvSubtitle;
        SimpleDraweeView ivImage;
        LinearLayout imagesContainer;

        public TileViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.home_tile_title);
            // Right gravity for RTL locales is applied only in the margin layout.
            if (isTileHasMargins) {
                if (LocaleUtils.getInstance().isRtlLocale()) {
                    tvTitle.setGravity(Gravity.RIGHT);
                }
            }
            tvSubtitle = (TwitterTextView) itemView.findViewById(R.id.home_tile_subtitle);
            ivImage = (SimpleDraweeView) itemView.findViewById(R.id.home_tile_image);
            imagesContainer = (LinearLayout) itemView.findViewById(R.id.images_container);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) during layout changes.
                // With a hero, the shift makes it -2, so the negative check guards mTiles.get.
                final int position = getTilePosition(getAdapterPosition());
                if (position >= 0) {
                    mListener.onTileClick(mTiles.get(position), position, itemView);
                } else {
                    Logger.logE("FATAL ERROR: Position less then 0");
                }
            }
        }

        public void bindTile() {
            // The tile is resolved through the same position mapping that clicks use, so the hero
            // offset stays consistent.
            final TileModel tile = mTiles.get(getTilePosition(getAdapterPosition()));

            if (isTileHasMargins) {
                // The non-margin layout sets no title text, only the compound icon.
                tvTitle.setText(tile.getTileTitle(tvTitle.getContext()));
            }
            @DrawableRes
            final int drResId = getDrawableResId(tile.getType());
            // The type icon sits on the start side of the title: the right for RTL locales, the
            // left otherwise.
            if (LocaleUtils.getInstance().isRtlLocale()) {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, drResId, 0);
            } else {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(drResId, 0, 0, 0);
            }

            // Formatting stays enabled only for TWITTER tiles. Every other type suppresses it.
            tvSubtitle.setSuppressFormatting(tile.getType() != TileModel.Type.TWITTER);

            // The margin layout shows the title for STREAM tiles and the tile subtitle for other
            // types. The non-margin layout always shows the title.
            if (isTileHasMargins) {
                if (tile.getType() == TileModel.Type.STREAM) {
                    tvSubtitle.setText(tile.getTitle());
                } else {
                    tvSubtitle.setText(tile.getTileSubtitle());
                }
            } else {
                tvSubtitle.setText(tile.getTitle());
            }
            setImage(tile);
        }

        @DrawableRes
        private int getDrawableResId(TileModel.Type type) {
            @DrawableRes
            int drResId;
            switch (type) {
                case STREAM:
                case LISTEN_AGAIN:
                    drResId = R.drawable.ic_tile_listen;
                    break;
                case PODCAST:
                    drResId = R.drawable.ic_tile_podcast;
                    break;
                case FACEBOOK:
                    drResId = R.drawable.ic_tile_facebook;
                    break;
                case TWITTER:
                    drResId = R.drawable.ic_tile_twitter;
                    break;
                case INSTAGRAM:
                    drResId = R.drawable.ic_tile_instagram;
                    break;
                case VIDEO:
                    drResId = R.drawable.ic_tile_video;
                    break;
                case PRIVATE_COLLECTION:
                    drResId = R.drawable.ic_tile_private_collection;
                    break;
                case PAGE_LINK:
                    drResId = R.drawable.link;
                    break;
                default:
                    drResId = R.drawable.ic_tile_article;
            }
            return drResId;
        }

        public void setImage(TileModel tile) {
            final String imageUrl = tile.getImageUrl();
            // An image is requested only when the URL is non-empty and both thumbnail dimensions
            // are non-zero. Otherwise the view is hidden and the container shrinks.
            if (!TextUtils.isEmpty(imageUrl) && tile.getThumbnailWidth() != 0.0 && tile.getThumbnailHeight() != 0.0) {
                // Decodes at most 300x300 and renders progressively, so the image appears while it
                // is still loading.
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                        .setResizeOptions(new ResizeOptions(300, 300))
                        .setProgressiveRenderingEnabled(true)
                        .setLocalThumbnailPreviewsEnabled(true)
                        .build();

                PipelineDraweeControllerBuilder controllerBuilder =
                        Fresco.newDraweeControllerBuilder()
                                .setOldController(ivImage.getController());
                controllerBuilder.setImageRequest(imageRequest);
                DraweeController draweeController = controllerBuilder.build();

                final ScalingUtils.ScaleType scaleType;
                // The margin layout fits the whole image inside the view, while the full-bleed
                // layout crops it to fill.
                if (isTileHasMargins) {
                    scaleType = ScalingUtils.ScaleType.FIT_CENTER;
                } else {
                    scaleType = ScalingUtils.ScaleType.CENTER_CROP;
                }
                // The hierarchy is rebuilt on every bind, with the current station's logo as the
                // failure image.
                final GenericDraweeHierarchy draweeHierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                        .setFailureImage(SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId())
                        .setActualImageScaleType(scaleType)
                        .build();
                ivImage.setHierarchy(draweeHierarchy);
                ivImage.setController(draweeController);
                // A recycled holder may have hidden the image for a previous tile
                ivImage.setVisibility(View.VISIBLE);
                changeImageContainerSize(false);
            } else {
                ivImage.setVisibility(View.GONE);
                changeImageContainerSize(true);
            }
        }

        private void changeImageContainerSize(boolean isHiddenImage) {
            // Only the non-margin layout resizes. Without an image, the container wraps its
            // content. With one, it gets zero height and weight 60, so the parent divides its
            // space by weight.
            if (!isTileHasMargins) {
                if (isHiddenImage) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    imagesContainer.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 60);
                    imagesContainer.setLayoutParams(params);
                }
            }
        }
    }


    public class HeroViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        HeroView heroView;

        public HeroViewHolder(View itemView) {
            super(itemView);
            heroView = (HeroView) itemView;
            heroView.needToUseMeasuredDimm(false);
            heroView.setBlurBackground(true);
            heroView.setOnClickListener(this);
        }

        public void bindHero() {
            // The ratio is applied on every bind before content is set, because setHeroRatio
            // refreshes the whole list when it changes.
            heroView.setImageRatio(mHeroRatio);
            switch (getItemViewType()) {
                case TYPE_SHOW:
                    // The image hero needs type IMAGE and a non-empty image. Since TYPE_SHOW
                    // requires a current show, this path is reached only when a show is also set.
                    // Otherwise the show is displayed with the like view visible.
                    if (!TextUtils.isEmpty(mHeroImage) && mHeroType == HeroType.IMAGE) {
                        heroView.hideLikeView();
                        heroView.setImage(mHeroImage);
                    } else {
                        heroView.showLikeView();
                        heroView.setShow(mCurrentShow);
                    }
                    break;
                case TYPE_SONG:
                    // TYPE_SONG is returned only when a song is playing, so mPlayingSong is
                    // non-null here.
                    heroView.setSong(mPlayingSong);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Hero clicks are forwarded only for SHOW heroes whose position still resolves to
            // TYPE_SHOW, so IMAGE and SONG heroes ignore taps.
            if (mListener != null && mHeroType == HeroType.SHOW && HomeAdapter.this.getItemViewType(getAdapterPosition()) == TYPE_SHOW) {
                mListener.onHeroClick(mCurrentShow, heroView);
            }
        }
    }
}
