/*
 * Binds an ordered list of typed detail rows (a picture or gallery header, HTML content, a poll, a
 * cheer strip, a comment header and comments) to recycled list views. getView picks a layout from
 * each row's type field and caches that layout's child views in a per-type holder kept in the
 * view's tag. The row classes are plain data whose equals methods let newData skip redundant
 * redraws. Click listeners built during binding change those same row objects in place and start
 * background vote requests, so the screen updates at once without a reload. A Timer advances the
 * picture gallery every five seconds until it is touched, and poll bars are animated by worker
 * threads that post step values to a Handler.
 */
package com.adapter;

import static com.util.EqualUtil.areEqual;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.gallery.OneGallery;
import com.evverel.FanList;
import com.evverel.ItemDetailView;
import com.evverel.R;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.ImageUtil;
import com.util.JSONUtil;
import com.util.MyImageCallback;
import com.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DetailDataAdapter extends BaseAdapter {
	/**
	 * Rows currently shown. newData replaces this list and clearOnExit sets it to null, after
	 * which getCount reports zero.
	 */
	private List<DetailRow> mDetailData;

	/**
	 * Host activity, used for starting activities, string lookups, toasts, runOnUiThread and its
	 * own callbacks such as sharePost, toggleLike and showPollConfirm.
	 */
	private ItemDetailView mActivity;
	private LayoutInflater inflater;

	/**
	 * Highlight colour for the winning poll percentage; greyText is used for every other answer's
	 * percentage.
	 */
	private int yellow = Color.rgb(255, 153, 0);
	private int greyText = Color.rgb(153, 153, 153);
	/**
	 * Colour of the game time text when the game is not live (live games use red).
	 */
	static int lightgrey = Color.rgb(204, 204, 204);
	
	/**
	 * Sent as the "id" extra when the cheer row is tapped to open FanList.
	 */
	private String mShareableId;
	
	/**
	 * Application context passed to most image cache loads; the cheer row loads pass the activity
	 * instead.
	 */
	private Context mContext;
	public DetailDataAdapter(List<DetailRow> detailData, ItemDetailView activity, String shareableId) {
		super();
		this.mDetailData = detailData;
		this.mActivity = activity;
		this.mShareableId = shareableId;
		this.mContext = mActivity.getApplicationContext();
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Swaps in the new rows and redraws only when sameData finds a difference. When the contents
	 * compare equal, the old list objects stay in place, so visible rows are not rebound and their
	 * image loads are not restarted.
	 */
	public void newData(List<DetailRow> newDetailData) {
		if (!sameData(newDetailData, mDetailData)) {
			mDetailData = newDetailData;
			notifyDataSetChanged();
		}
	}

	/**
	 * Compares the lists position by position with each row's own equals, so order matters and a
	 * size difference returns false at once. Only the fields each row class compares count.
	 * Example: old [Picture, Content] and new [Picture, Content, Comment] have sizes 2 and 3, so
	 * the result is false with no element checks.
	 */
	public boolean sameData(List<DetailRow> newData, List<DetailRow> oldData) {
		if (newData.size() == oldData.size()) {
			int size = newData.size();
			for (int i = 0; i < size; i++) {
				DetailRow d1 = newData.get(i);
				DetailRow d2 = oldData.get(i);
				if (!d1.equals(d2)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Empties the list object itself, which is the same object handed to the constructor or
	 * newData, so any other holder of that reference also sees it empty. The field is then nulled
	 * so getCount reports zero rows.
	 */
	public void clearOnExit() {
		mDetailData.clear();
		mDetailData = null;
		System.gc();
	}

	/**
	 * Null check covers the state after clearOnExit.
	 */
	public int getCount() {
		return mDetailData == null ? 0 : mDetailData.size();
	}

	public DetailRow getItem(int position) {
		return mDetailData.get(position);
	}

	public long getItemId(int item) {
		return 0;
	}

	/**
	 * Returning false for every position stops the list from treating rows as selectable items.
	 * Taps are handled only by the listeners that getView sets on row views and their children.
	 */
	public boolean isEnabled(int position) {
		return false;
	}

	/**********************************************************************************************
	 * Item View Types
	 **********************************************************************************************/
	public static final int PICTURE = 0;
	/**
	 * Together with PICTURE, these six constants are the values getItemViewType returns. They must
	 * stay within 0 to getViewTypeCount() - 1, so adding a row type also means raising the count
	 * returned at getViewTypeCount.
	 */
	public static final int CONTENT = 1;
	public static final int COMMENT = 2;
	public static final int POLL = 3;
	public static final int COMMENT_HEADER = 4;
	public static final int CHEER = 5;
	/**
	 * These three reuse the numbers 0 to 2 but form a separate numbering. getItemViewType does not
	 * return them as row types.
	 */
	public static final int BLANK_ITEM = 0;
	public static final int CHEER_ITEM = 1;
	public static final int CHEER_ITEM_YOU = 2;

	@Override
	public int getViewTypeCount() {
		// Must match the number of row type constants. The list keeps one recycle pool per type,
		// which is what makes the holder casts in getView match the view being reused.
		return 6;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Reads the type set by each row subclass constructor.
		return getItem(position).type;
	}

	/**
	 * Finds the cheer row, adds one to its count, marks it liked and redraws. The next bind shows
	 * the user's own cell and the new total, for example cheerCount 4 becomes 5 and the header
	 * reads "5 " plus the plural string.
	 */
	public void increaseUpCount() {
		getLikesPosition();
		CheerRow likes = (CheerRow)getItem(indexOfLikes);
		likes.cheerCount++;
		likes.userHasLiked = true;
		notifyDataSetChanged();
	}
	
	/**
	 * Mirror of increaseUpCount. At 1 the count drops to 0, and the header then uses the plural
	 * form, because only exactly 1 selects the singular string.
	 */
	public void decreaseUpCount() {
		getLikesPosition();
		CheerRow likes = (CheerRow)getItem(indexOfLikes);
		likes.cheerCount--;
		likes.userHasLiked = false;
		notifyDataSetChanged();
	}
	/**
	 * Cached position of the CheerRow. It starts at 2 and is checked again before each use by
	 * getLikesPosition.
	 */
	private int indexOfLikes = 2;
	/**
	 * Keeps the cached index if that position already holds a CheerRow; otherwise scans from the
	 * top and takes the first CheerRow found. If there is none, the index is left unchanged, so
	 * callers rely on the list holding a cheer row.
	 */
	public void getLikesPosition() {
		if (!(getItem(indexOfLikes) instanceof CheerRow)) {
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i) instanceof CheerRow) {
					indexOfLikes = i;
					return;
				}
			}
		}
	}
	/**
	 * Every case follows one pattern: on a null v it inflates the layout and fills a new holder,
	 * otherwise it takes the holder from the recycled view's tag; then it binds the row. Because
	 * views are reused across rows, any property set on one branch of a data condition must also
	 * be set on the other, or the previous row's state shows through.
	 */
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		DetailRow row = getItem(position);

		switch (getItemViewType(position)) {
		case PICTURE:
			PictureRow pr = (PictureRow) row;
			PictureHolder pictureHolder;

			// Listeners that do not depend on the row, like the picture tap calling sharePost, are
			// attached only once when the view is inflated.
			if (v == null) {
				v = inflater.inflate(R.layout.detailview_picture, null);
				pictureHolder = new PictureHolder();

				pictureHolder.newsTitle = (LinearLayout)v.findViewById(R.id.NewsTitle);
				pictureHolder.newsPicture = (ImageView)v.findViewById(R.id.NewsPicture);
				pictureHolder.image = (RelativeLayout)v.findViewById(R.id.Image);
				pictureHolder.userImage = (ImageView)v.findViewById(R.id.UserImage);
				pictureHolder.progress = (ProgressBar)v.findViewById(R.id.Progress);
				pictureHolder.source = (TextView)v.findViewById(R.id.sourceName);
				pictureHolder.timestamp = (TextView)v.findViewById(R.id.timestamp);
				pictureHolder.title = (TextView)v.findViewById(R.id.title);
				pictureHolder.gameChatTitle = (LinearLayout)v.findViewById(R.id.GameChatTitle);
				pictureHolder.team1Name = (TextView)v.findViewById(R.id.Team1Name);
				pictureHolder.team2Name = (TextView)v.findViewById(R.id.Team2Name);
				pictureHolder.team1Score = (TextView)v.findViewById(R.id.Team1Score);
				pictureHolder.team2Score = (TextView)v.findViewById(R.id.Team2Score);
				pictureHolder.gameTime = (TextView)v.findViewById(R.id.GameTime);
				pictureHolder.counts = (LinearLayout)v.findViewById(R.id.Counts);
				// The counts block is hidden once at inflation and is never shown here.
				pictureHolder.counts.setVisibility(View.GONE);
				pictureHolder.photoCredit = (TextView)v.findViewById(R.id.PhotoCredit);
				pictureHolder.gamechatImages = (OneGallery)v.findViewById(R.id.gamechatImages);
				pictureHolder.galleryIndicatorCounter = (TextView)v.findViewById(R.id.galleryIndicatorCount);
				
				// Must run after every findViewById above, because setTypeface dereferences the
				// looked-up views.
				pictureHolder.setTypeface();
				
				// Seeding the tag means oldUrl, read below, is a non-null string on the first
				// bind, so the URL comparison alone decides whether a load starts.
				pictureHolder.newsPicture.setTag("");
				pictureHolder.newsPicture.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mActivity.sharePost();
					}
				});
				
				v.setTag(pictureHolder);
			} else {
				pictureHolder = (PictureHolder) v.getTag();
			}
			
			// A row with a friend picture shows the avatar and makes both the avatar and the title
			// open that user's profile. The else branch hides them and removes the title listener,
			// so a recycled view does not keep the earlier user's link.
			if (!pr.friendPicture.equals("")) {
				pictureHolder.image.setVisibility(View.VISIBLE);
				pictureHolder.userImage.setVisibility(View.VISIBLE);
				
				// Clears the previous bitmap and shows the spinner before the async load, so a
				// recycled view never briefly shows another row's avatar; the callback receives
				// the progress bar.
				pictureHolder.userImage.setImageBitmap(null);
				pictureHolder.progress.setVisibility(View.VISIBLE);
				ImageUtil.imageCache.loadAsync(pr.friendPicture, new MyImageCallback(mActivity, pictureHolder.userImage, pictureHolder.progress, MyImageCallback.THUMBNAIL, GlobalUtil.smallPictureSize/2), this.mContext);
				pictureHolder.userImage.setOnClickListener(new UserImageClickListener(pr.friendUserId));
				pictureHolder.title.setOnClickListener(new UserImageClickListener(pr.friendUserId));
			} else {
				pictureHolder.image.setVisibility(View.GONE);
				pictureHolder.userImage.setVisibility(View.GONE);
				pictureHolder.progress.setVisibility(View.GONE);
				pictureHolder.title.setOnClickListener(null);
			}
			
			// A null images list means a single picture; otherwise the header shows the swipeable
			// gallery instead.
			if (pr.images == null) {
				pictureHolder.newsPicture.setVisibility(View.VISIBLE);

				String oldUrl = "";
				if (pictureHolder.newsPicture != null && pictureHolder.newsPicture.getTag() != null) {
					oldUrl = (String) pictureHolder.newsPicture.getTag();
				}

				// Reloads only when this ImageView last showed a different URL, so the frequent
				// rebinds triggered by notifyDataSetChanged do not flicker. The placeholder colour
				// stays until the callback sets the bitmap.
				if (!oldUrl.equals(pr.img)) {
					pictureHolder.newsPicture.setImageResource(R.color.white_semi_transparent_100);
					ImageUtil.imageCache.loadAsync(pr.img, new MyImageCallback(mActivity, pictureHolder.newsPicture, MyImageCallback.PHOTO, 800), this.mContext);
					// The tag is updated right away, not when the load finishes, so a rebind with
					// the same URL while loading does not start a second load.
					pictureHolder.newsPicture.setTag(pr.img);
				}
			} else {
				pictureHolder.newsPicture.setVisibility(View.GONE);
				// The gallery is rebuilt only when the image list differs from the one in its tag
				// (ArrayList.equals compares elements with ImageData.equals). An equal list keeps
				// the current selection and the running rotation.
				if (pictureHolder.gamechatImages.getTag() == null || !pictureHolder.gamechatImages.getTag().equals(pr.images)) {
					pictureHolder.gamechatImages.setVisibility(View.VISIBLE);
					pictureHolder.gamechatImages.setAdapter(new ImageSpinnerAdapter(pr.images));
					pictureHolder.gamechatImages.setOnItemSelectedListener(new ItemSelectedListener(pictureHolder, pr.countImages, pr));
					pictureHolder.gamechatImages.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Any touch stops auto-rotation for the whole adapter. Nothing in this
							// class sets the flag back to false. Returning false lets the gallery
							// still handle the touch.
							rotateStopped = true;
							return false;
						}
					});
					pictureHolder.gamechatImages.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							mActivity.sharePost();
						}
					});
					// Selects the starting image before the tag is stored and rotation starts.
					// rotateIfNotStopped resets p.position to 0, so its first tick reads this
					// selection back from the gallery.
					pictureHolder.gamechatImages.setSelection(pr.scrollToIndex, true);
						pictureHolder.gamechatImages.setTag(pr.images);
					rotateIfNotStopped(pictureHolder.gamechatImages, pr);
				}
			}
			
			pictureHolder.setTitle(pr);
			break;
		case CONTENT:
			final ContentRow content = (ContentRow) row;
			final ContentHolder contentHolder;

			if (v == null) {
				v = inflater.inflate(R.layout.detailview_content, null);
				contentHolder = new ContentHolder();
				contentHolder.content = (TextView)v.findViewById(R.id.content);
				contentHolder.readMore = (TextView)v.findViewById(R.id.readMore);
				contentHolder.setTypeface();
				v.setTag(contentHolder);
			} else {
				contentHolder = (ContentHolder) v.getTag();
			}
			
			// Without a link the read-more text is hidden; with one, a listener is made for each
			// bind so a recycled view opens the current row's href.
			if (content.href.equals("")) {
				contentHolder.readMore.setVisibility(View.GONE);
			} else {
				contentHolder.readMore.setVisibility(View.VISIBLE);
				OnClickListener o = new OnClickListener() {
					@Override
					public void onClick(View v) {
						final String url = content.href;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						// startActivity throws when no installed activity handles ACTION_VIEW for
						// the URI; that case shows a toast instead of ending the app.
						try {
							mActivity.startActivity(i);
						} catch (Exception e) {
							Toast.makeText(mActivity, mActivity.getString(R.string.errorNoBrowserFound),
									Toast.LENGTH_SHORT).show();
						}
					}
				};
				contentHolder.readMore.setOnClickListener(o);
			}
			
			contentHolder.setTitle(content);
			
			break;
		case COMMENT:
			CommentRow comment = (CommentRow) row;
			CommentHolder commentHolder;

			if (v == null) {
				v = inflater.inflate(R.layout.detailview_comment, null);
				commentHolder = new CommentHolder();
				commentHolder.comment = (TextView)v.findViewById(R.id.Comment);
				commentHolder.userImage = (ImageView)v.findViewById(R.id.UserImage);
				commentHolder.relativeTime = (TextView)v.findViewById(R.id.RelativeTime);
				commentHolder.progress = (ProgressBar)v.findViewById(R.id.Progress);
				// One callback per holder is reused for every avatar load into this view, since
				// the target views never change.
				commentHolder.imageCallback = new MyImageCallback(mActivity, commentHolder.userImage, commentHolder.progress, MyImageCallback.THUMBNAIL, GlobalUtil.smallPictureSize/2);
				
				commentHolder.upTouchArea = (RelativeLayout)v.findViewById(R.id.upTouchArea);
				commentHolder.downTouchArea = (RelativeLayout)v.findViewById(R.id.downTouchArea);
				commentHolder.upCount = (TextView)v.findViewById(R.id.upCount);
				commentHolder.downCount = (TextView)v.findViewById(R.id.downCount);
				commentHolder.upImage = (ImageView)v.findViewById(R.id.upImage);
				commentHolder.downImage = (ImageView)v.findViewById(R.id.downImage);
				commentHolder.badge = (ImageView)v.findViewById(R.id.badge);
				
				commentHolder.setTypeface();
				
				v.setTag(commentHolder);
			} else {
				commentHolder = (CommentHolder) v.getTag();
			}
			
			// userImageUrl starts as "" in the holder. The avatar is reloaded only when the URL
			// differs from the last one shown here. Example: a recycled view that last showed URL
			// A and now binds a row with URL A skips the load.
			if (!commentHolder.userImageUrl.equals(comment.userImage)) {
				commentHolder.userImageUrl = comment.userImage;
				commentHolder.userImage.setImageBitmap(null);
				commentHolder.progress.setVisibility(View.VISIBLE);
				ImageUtil.imageCache.loadAsync(comment.userImage, commentHolder.imageCallback, this.mContext);
			}

			commentHolder.setText(comment);
			commentHolder.relativeTime.setText(comment.relativeTime);
			
			// These listeners are rebuilt on every bind so they refer to the current row and
			// holder. The row itself opens the commenter's profile and the arrows vote.
			v.setOnClickListener(new CommentClickListener(comment.userId));
			commentHolder.upImage.setOnClickListener(new CommentVoteClickListener(comment.id, "up", commentHolder, comment));
			commentHolder.downImage.setOnClickListener(new CommentVoteClickListener(comment.id, "down", commentHolder, comment));
			
			break;
		case POLL:
			PollRow poll = (PollRow) row;
			PollHolder pollHolder;

			if (v == null) {
				pollHolder = new PollHolder();
				v = inflater.inflate(R.layout.detailview_poll, null);
				// The five answer slots are built the same way. The tag 0 on each votes bar
				// records its last animated value, which is where animatePercentage starts.
				AnswerHolder a1 = new AnswerHolder();
				a1.layout = (RelativeLayout)v.findViewById(R.id.Answer1Layout);
				a1.space = (ImageView)a1.layout.findViewById(R.id.AnswerSpace);
				a1.radio = (ImageView)a1.layout.findViewById(R.id.AnswerRadio);
				a1.percentage = (TextView)a1.layout.findViewById(R.id.AnswerPercentage);
				a1.text = (TextView)a1.layout.findViewById(R.id.AnswerText);
				a1.votes = (ProgressBar)a1.layout.findViewById(R.id.AnswerVotes);
				a1.votes.setTag(0);
				a1.votes.setProgress(0);
				a1.votesWin = (ProgressBar)a1.layout.findViewById(R.id.AnswerVotesWin);
				
				AnswerHolder a2 = new AnswerHolder();
				a2.layout = (RelativeLayout)v.findViewById(R.id.Answer2Layout);
				a2.space = (ImageView)a2.layout.findViewById(R.id.AnswerSpace);
				a2.radio = (ImageView)a2.layout.findViewById(R.id.AnswerRadio);
				a2.percentage = (TextView)a2.layout.findViewById(R.id.AnswerPercentage);
				a2.text = (TextView)a2.layout.findViewById(R.id.AnswerText);
				a2.votes = (ProgressBar)a2.layout.findViewById(R.id.AnswerVotes);
				a2.votes.setTag(0);
				a2.votes.setProgress(0);
				a2.votesWin = (ProgressBar)a2.layout.findViewById(R.id.AnswerVotesWin);
				
				AnswerHolder a3 = new AnswerHolder();
				a3.layout = (RelativeLayout)v.findViewById(R.id.Answer3Layout);
				a3.space = (ImageView)a3.layout.findViewById(R.id.AnswerSpace);
				a3.radio = (ImageView)a3.layout.findViewById(R.id.AnswerRadio);
				a3.percentage = (TextView)a3.layout.findViewById(R.id.AnswerPercentage);
				a3.text = (TextView)a3.layout.findViewById(R.id.AnswerText);
				a3.votes = (ProgressBar)a3.layout.findViewById(R.id.AnswerVotes);
				a3.votes.setTag(0);
				a3.votes.setProgress(0);
				a3.votesWin = (ProgressBar)a3.layout.findViewById(R.id.AnswerVotesWin);
				
				AnswerHolder a4 = new AnswerHolder();
				a4.layout = (RelativeLayout)v.findViewById(R.id.Answer4Layout);
				a4.space = (ImageView)a4.layout.findViewById(R.id.AnswerSpace);
				a4.radio = (ImageView)a4.layout.findViewById(R.id.AnswerRadio);
				a4.percentage = (TextView)a4.layout.findViewById(R.id.AnswerPercentage);
				a4.text = (TextView)a4.layout.findViewById(R.id.AnswerText);
				a4.votes = (ProgressBar)a4.layout.findViewById(R.id.AnswerVotes);
				a4.votes.setTag(0);
				a4.votes.setProgress(0);
				a4.votesWin = (ProgressBar)a4.layout.findViewById(R.id.AnswerVotesWin);
				
				AnswerHolder a5 = new AnswerHolder();
				a5.layout = (RelativeLayout)v.findViewById(R.id.Answer5Layout);
				a5.space = (ImageView)a5.layout.findViewById(R.id.AnswerSpace);
				a5.radio = (ImageView)a5.layout.findViewById(R.id.AnswerRadio);
				a5.percentage = (TextView)a5.layout.findViewById(R.id.AnswerPercentage);
				a5.text = (TextView)a5.layout.findViewById(R.id.AnswerText);
				a5.votes = (ProgressBar)a5.layout.findViewById(R.id.AnswerVotes);
				a5.votes.setTag(0);
				a5.votes.setProgress(0);
				a5.votesWin = (ProgressBar)a5.layout.findViewById(R.id.AnswerVotesWin);
				
				pollHolder.answers.add(a1);
				pollHolder.answers.add(a2);
				pollHolder.answers.add(a3);
				pollHolder.answers.add(a4);
				pollHolder.answers.add(a5);
				pollHolder.pollHeaderText = (TextView)v.findViewById(R.id.pollHeaderText);
				pollHolder.pollHeaderTextRight = (TextView)v.findViewById(R.id.pollHeaderTextRight);
				
				pollHolder.setTypeface();
				
				v.setTag(pollHolder);
			} else {
				pollHolder = (PollHolder) v.getTag();
			}

			// Vote listeners are attached only while the poll is open; AnswerVoteListener also
			// does nothing on its own when its poll is not open.
			if (poll.pollOpen) {
				pollHolder.answers.get(0).layout.setOnClickListener(new AnswerVoteListener(0, poll, pollHolder));
				pollHolder.answers.get(1).layout.setOnClickListener(new AnswerVoteListener(1, poll, pollHolder));
				pollHolder.answers.get(2).layout.setOnClickListener(new AnswerVoteListener(2, poll, pollHolder));
				pollHolder.answers.get(3).layout.setOnClickListener(new AnswerVoteListener(3, poll, pollHolder));
				pollHolder.answers.get(4).layout.setOnClickListener(new AnswerVoteListener(4, poll, pollHolder));
			}

			pollHolder.setTitle(poll);

			break;
		case COMMENT_HEADER:
			final CommentHeaderRow comment_header = (CommentHeaderRow) row;
			CommentHeaderHolder comment_header_holder;
			
			if (v == null) {
				v = inflater.inflate(R.layout.detailview_commentheader, null);
				comment_header_holder = new CommentHeaderHolder();
				comment_header_holder.commentHeaderText = (TextView)v.findViewById(R.id.commentHeaderText);
				
				comment_header_holder.setTypeface();
				
				v.setTag(comment_header_holder);
			} else {
				comment_header_holder = (CommentHeaderHolder) v.getTag();
			}

			comment_header_holder.setTitle(comment_header);

			break;
		case CHEER:
			final GalleryHolder galleryHolder;

			if (v == null) {
				galleryHolder = new GalleryHolder();
				
				// Inflating against the parent without attaching gives the root the parent's
				// layout params, which the list attaches itself.
				v = inflater.inflate(R.layout.detailview_cheersstatic, parent, false);
				
				galleryHolder.blankCheer = (RelativeLayout) v.findViewById(R.id.CheerBlank);
				galleryHolder.cheerYou = (RelativeLayout) v.findViewById(R.id.CheerYou);
				
				galleryHolder.image1 = (RelativeLayout) v.findViewById(R.id.Image1);
				galleryHolder.image2 = (RelativeLayout) v.findViewById(R.id.Image2);
				galleryHolder.image3 = (RelativeLayout) v.findViewById(R.id.Image3);
				
				galleryHolder.youImage = (ImageView) galleryHolder.cheerYou.findViewById(R.id.UserImage);
				galleryHolder.youProgress = (ProgressBar) galleryHolder.cheerYou.findViewById(R.id.Progress);
				galleryHolder.youCallback = new MyImageCallback(mActivity, galleryHolder.youImage, galleryHolder.youProgress, MyImageCallback.THUMBNAIL, GlobalUtil.smallPictureSize);
				galleryHolder.youText = (TextView) galleryHolder.cheerYou.findViewById(R.id.gameStatus);
				
				ImageView userPicture1 = (ImageView) galleryHolder.image1.findViewById(R.id.UserImage);
				ProgressBar progress1 = (ProgressBar) galleryHolder.image1.findViewById(R.id.Progress);
				MyImageCallback callback1 = new MyImageCallback(mActivity, userPicture1, progress1, MyImageCallback.THUMBNAIL, GlobalUtil.smallPictureSize);
				TextView text1 = (TextView) galleryHolder.image1.findViewById(R.id.gameStatus);
				
				ImageView userPicture2 = (ImageView) galleryHolder.image2.findViewById(R.id.UserImage);
				ProgressBar progress2 = (ProgressBar) galleryHolder.image2.findViewById(R.id.Progress);
				MyImageCallback callback2 = new MyImageCallback(mActivity, userPicture2, progress2, MyImageCallback.THUMBNAIL, GlobalUtil.smallPictureSize);
				TextView text2 = (TextView) galleryHolder.image2.findViewById(R.id.gameStatus);
				
				ImageView userPicture3 = (ImageView) galleryHolder.image3.findViewById(R.id.UserImage);
				ProgressBar progress3 = (ProgressBar) galleryHolder.image3.findViewById(R.id.Progress);
				MyImageCallback callback3 = new MyImageCallback(mActivity, userPicture3, progress3, MyImageCallback.THUMBNAIL, GlobalUtil.smallPictureSize);
				TextView text3 = (TextView) galleryHolder.image3.findViewById(R.id.gameStatus);
				
				galleryHolder.cheerHeaderText = (TextView)v.findViewById(R.id.cheerHeaderText);
						
				galleryHolder.images = new ArrayList<UserImage>();
				
				galleryHolder.images.add(new UserImage(userPicture1, progress1, callback1, text1));
				galleryHolder.images.add(new UserImage(userPicture2, progress2, callback2, text2));
				galleryHolder.images.add(new UserImage(userPicture3, progress3, callback3, text3));
				
				galleryHolder.setTypeface();
				
				// An empty cheer asks a logged-in user to like through toggleLike(true), and shows
				// the login dialog otherwise. Tapping the user's own cheer cell calls
				// toggleLike(false) with no login check.
				galleryHolder.blankCheer.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (GlobalUtil.loggedIn) {
							mActivity.toggleLike(true);
						} else {
							GlobalUtil.showLogInDialog(mActivity);
						}
					}
				});
				
				galleryHolder.cheerYou.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mActivity.toggleLike(false);
					}
				});
				
				// A tap elsewhere on the row opens FanList for this shareable with fixed title and
				// empty-list text extras.
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(mActivity, FanList.class);
						i.putExtra("type", "shareable");
						i.putExtra("id", mShareableId);
						i.putExtra("title", "Cheers");
						i.putExtra("blankText", "No Cheers Yet");
						
						mActivity.startActivity(i);
					}
				});

				v.setTag(galleryHolder);
			} else {
				galleryHolder = (GalleryHolder) v.getTag();
			}
			
			final CheerRow gallery = (CheerRow) row;
			
			// When the user has liked, their own cell is shown and its image reloaded on every
			// bind; otherwise the empty cheer cell takes its place.
			if (gallery.userHasLiked) {
				galleryHolder.blankCheer.setVisibility(View.GONE);
				galleryHolder.cheerYou.setVisibility(View.VISIBLE);
				
				galleryHolder.youImage.setImageBitmap(null);
				galleryHolder.youProgress.setVisibility(View.VISIBLE);
				ImageUtil.imageCache.loadAsync(gallery.userImage, galleryHolder.youCallback, mActivity);
				galleryHolder.youText.setText(gallery.userName);
			} else {
				galleryHolder.blankCheer.setVisibility(View.VISIBLE);
				galleryHolder.cheerYou.setVisibility(View.GONE);
			}
			
			// At most three other cheerers are shown, in the order of gallery.items.
			int size = gallery.items.size();
			if (size > 3) {
				size = 3;
			}

			// Both switches use fall-through: the first hides the slots past size and the second
			// shows the slots up to size, so all three get set. Example: size 1 hides image2 and
			// image3 here, then case 1 below shows image1. Size 3 matches nothing here and shows
			// all three below.
			switch (size) {
			case 0:
				galleryHolder.image1.setVisibility(View.GONE);
			case 1:
				galleryHolder.image2.setVisibility(View.GONE);
			case 2:
				galleryHolder.image3.setVisibility(View.GONE);
				break;
			}

			switch (size) {
			case 3:
				galleryHolder.image3.setVisibility(View.VISIBLE);
			case 2:
				galleryHolder.image2.setVisibility(View.VISIBLE);
			case 1:
				galleryHolder.image1.setVisibility(View.VISIBLE);
				break;
			}

			// Each visible slot is cleared and shows its spinner before the async load, so a
			// recycled row never displays a previous cheerer's face.
			for (int i = 0; i < size; i++) {
				UserImage userImage = galleryHolder.images.get(i);
				CheerItem cheer = gallery.items.get(i);
				userImage.userPicture.setImageBitmap(null);
				userImage.progress.setVisibility(View.VISIBLE);
				ImageUtil.imageCache.loadAsync(cheer.img, userImage.callback, mActivity);
				userImage.text.setText(cheer.firstName);
			}

			galleryHolder.setTitle(gallery);
			break;
		default:
			break;
		}

		return v;
	}
	
	/**
	 * Holds the most recently started gallery rotation timer; rotateIfNotStopped cancels the old
	 * one before replacing it.
	 */
	private Timer timer;
	protected boolean rotateStopped;
	
	/**
	 * Cancels the current rotation and ignores any exception. It does not set rotateStopped. A
	 * cancelled Timer cannot schedule again, so rotation resumes only through rotateIfNotStopped,
	 * which creates a new Timer.
	 */
	public void pausePhotoCycle() {
		try {
			if (timer != null) {
				timer.cancel();
			}
		} catch (Exception e) {
			
		}
	}
	/**
	 * Every five seconds, with the first tick after five seconds, steps the gallery forward one
	 * image on the UI thread and cancels at the last image. Example with 3 images starting at 0:
	 * tick 1 reads selection 0 and moves to 1; tick 2 moves to 2; tick 3 finds 3 > 3 false and
	 * cancels. If the start was scrollToIndex 1, tick 1 reads 1 and moves straight to 2.
	 */
	public void rotateIfNotStopped(final OneGallery gamechatImages, final PictureRow p) {
		p.position = 0;
		if (timer != null) {
			timer.cancel();
		}
		// The local reference lets the task cancel the exact timer that runs it, even after the
		// field points to a newer timer.
		final Timer rotationTimer = new Timer();
		timer = rotationTimer;

		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, so the gallery changes are posted to the UI
				// thread. A stop found here ends the timer without touching the views.
				if (!rotateStopped) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (p.position == 0) {
								p.position = gamechatImages.getSelectedItemPosition();
							}
							if (gamechatImages.getCount() > (p.position + 1)) {
								gamechatImages.setSelection(++p.position, true);
							} else {
								rotationTimer.cancel();
							}
						}
					});
				} else {
					rotationTimer.cancel();
				}
			}
		};
		timer.schedule(t, 5000, 5000);
	}

	/**********************************************************************************************
	 * Data Structure
	 **********************************************************************************************/
	public abstract static class DetailRow {
		/**
		 * Set by each subclass constructor to one of the row type constants; getItemViewType and
		 * the casts in getView rely on it.
		 */
		public int type; 
	}
	
	/**
	 * Header row. A non-null images list selects the gallery, postType "gamechat" selects the
	 * score header, and position is scratch state for the rotation timer.
	 */
	public static class PictureRow extends DetailRow {
		public String img;
		public String title;
		public String source;
		public String time;
		public int countImages;
		public int scrollToIndex;
		public JSONUtil.Game game;
		public String score = "";
		public Boolean gameLive = false;
		public int cheerCount;
		public int commentCount;
		public String postType = "post";
		public int answerCount;
		public boolean onFire;
		public String photoCredit = "";
		public ArrayList<ImageData> images;
		public String friendPicture = "";
		public String friendUserId;
		public int position;
		
		public PictureRow() {
			type = PICTURE;
		}
		
		/**
		 * Compares only the fields listed. images, friendPicture, source, photoCredit and postType
		 * are left out, so newData does not redraw when only those change.
		 */
		@Override
		public boolean equals(Object row) {
			if (!(row instanceof PictureRow)) {
				return false;
			} else {
				PictureRow p = (PictureRow)row;
				return areEqual(img, p.img) && areEqual(title, p.title) && areEqual(score, p.score) &&
						areEqual(time, p.time) && areEqual(gameLive, p.gameLive) &&
						areEqual(game, p.game) && areEqual(cheerCount, p.cheerCount) &&
						areEqual(commentCount, p.commentCount) && areEqual(answerCount, p.answerCount) &&
						areEqual(onFire, p.onFire);
			}
		}
		
		/**
		 * Sums the hashes of the same fields equals compares, with each boolean mapped to 1 or 2,
		 * so equal rows hash equally.
		 */
		@Override
		public int hashCode() {
			return img.hashCode() + title.hashCode() + score.hashCode() + time.hashCode() +
					(gameLive ? 1 : 2) + game.hashCode() + cheerCount + commentCount + answerCount + (onFire ? 1 : 2);
		}
	}

	/**
	 * One gallery image. On selection its credit is displayed and its id is copied to the
	 * activity.
	 */
	public static class ImageData {
		public String img;
		public String credit;
		public String id;
		
		@Override
		public boolean equals(Object image) {
			if (!(image instanceof ImageData)) {
				return false;
			} else {
				ImageData i = (ImageData) image;
				return areEqual(img, i.img) && areEqual(credit, i.credit) && areEqual(id, i.id);
			}
		}
		
		@Override
		public int hashCode() {
			return img.hashCode() + credit.hashCode() + id.hashCode();
		}
	}
	
	/**
	 * Equality looks only at content; a change to href alone does not count as new data.
	 */
	public static class ContentRow extends DetailRow {
		public String content = "";
		public String href = "";
		
		public ContentRow() {
			type = CONTENT;
		}
		
		@Override
		public boolean equals(Object row) {
			if (!(row instanceof ContentRow)) {
				return false;
			} else {
				ContentRow c = (ContentRow)row;
				return areEqual(content, c.content);
			}
		}
		
		@Override
		public int hashCode() {
			return content.hashCode();
		}
	}
	
	/**
	 * Equality leaves out userImage and id, so an avatar URL change alone does not redraw.
	 */
	public static class CommentRow extends DetailRow {
		public String comment;
		public String relativeTime;
		public String displayName;
		public String userId;
		public String userImage;
		public int badge = 0;
		public int ups = 0;
		public int downs = 0;
		public boolean userUp = false;
		public boolean userDown = false;
		public String id = "";
		
		public CommentRow() {
			type = COMMENT;
		}
		
		@Override
		public boolean equals(Object row) {
			if (!(row instanceof CommentRow)) {
				return false;
			} else {
				CommentRow c = (CommentRow)row;
				return areEqual(displayName, c.displayName) && areEqual(userId, c.userId) &&
						areEqual(relativeTime, c.relativeTime) && areEqual(comment, c.comment) &&
						areEqual(badge, c.badge) && areEqual(ups, c.ups) && areEqual(downs, c.downs) &&
						areEqual(userUp, c.userUp) && areEqual(userDown, c.userDown);
			}
		}
		
		@Override
		public int hashCode() {
			return comment.hashCode() + displayName.hashCode() + userId.hashCode() + relativeTime.hashCode() +
					badge + ups + downs + (userUp ? 1 : 2) + (userDown ? 1 : 2);
		}
	}
	
	/**
	 * Equality uses text, voteCount and voteId; votePercentage and answerRank are derived values
	 * and are not compared.
	 */
	public static class Answer {
		public String text;
		public String voteId;
		public int voteCount;
		public int votePercentage = 0;
		public int answerRank = 0;
		
		@Override
		public boolean equals(Object answer) {
			boolean result = false;
			if (answer instanceof Answer) {
				Answer a = (Answer) answer;
				if (areEqual(text, a.text) && areEqual(voteCount, a.voteCount) && areEqual(voteId, a.voteId)) {
					result = true;
				}					
			}
			return result;
		}
		
		@Override
		public int hashCode() {
			return text.hashCode() + voteId.hashCode() + voteCount;
		}
	}
	
	/**
	 * userVotedId "" is read as "not yet voted", and indexVoted -1 means no answer chosen.
	 * Equality compares totalVotes, userVotedId and the answers in order; pollOpen and question
	 * are not compared.
	 */
	public static class PollRow extends DetailRow {
		public ArrayList<Answer> votes = new ArrayList<Answer>();
		public int totalVotes = 0;
		public String userVotedId = "";
		public int indexVoted = -1;
		public String question = "";
		public boolean pollOpen;
		public String postType;
		
		public PollRow() {
			type = POLL;
		}
		
		@Override
		public boolean equals(Object row) {
			if (!(row instanceof PollRow)) {
				return false;
			} else {
				PollRow p = (PollRow)row;
				return areEqual(totalVotes, p.totalVotes) && areEqual(userVotedId, p.userVotedId) &&
						areEqual(votes, p.votes);
			}
		}
		
		@Override
		public int hashCode() {
			return totalVotes + userVotedId.hashCode() + votes.hashCode();
		}
	}
	
	/**
	 * Equality uses displayName, img and id; firstName is displayed but not compared.
	 */
	public static class CheerItem {
		public String img;
		public String displayName;
		public String firstName;
		public String id;
		public boolean user = false;
		
		@Override
		public boolean equals(Object item) {
			boolean result = false;
			if (item instanceof CheerItem) {
				CheerItem cheerItem = (CheerItem) item;
				if (areEqual(displayName, cheerItem.displayName) && areEqual(img, cheerItem.img) && areEqual(id, cheerItem.id)) {
					result = true;
				}					
			}
			return result;
		}
		
		@Override
		public int hashCode() {
			return displayName.hashCode() + img.hashCode() + id.hashCode();
		}
	}
	
	/**
	 * Equality casts directly, so a row of another type or a null items list raises an exception
	 * that is caught and reported as false. It compares cheerCount and the items in order;
	 * userHasLiked, userImage and userName are not compared.
	 */
	public static class CheerRow extends DetailRow {
		public List<CheerItem> items;
		public JSONUtil.UserObject user;
		public CheerItem userCheer;
		public boolean userHasLiked;
		public String userImage;
		public String userName;
		public int cheerCount;
		
		public CheerRow() {
			type = CHEER;
		}
		
		@Override
		public boolean equals(Object row) {
			try {
				CheerRow c = (CheerRow)row;
				if (areEqual(cheerCount, c.cheerCount) && (items.size() == c.items.size())) {
					int size = items.size();
					for (int i = 0; i < size; i++) {
						CheerItem f1 = items.get(i);
						CheerItem f2 = c.items.get(i);
						if (!f1.equals(f2)) {
							return false;
						}
					}
					return true;
				}
			} catch (Exception e) {
				
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return items.hashCode() + cheerCount;
		}
	}
	
	/**
	 * Any two header rows are equal whatever their countComments, and the constant hash agrees
	 * with that.
	 */
	public static class CommentHeaderRow extends DetailRow {
		public int countComments = 0;
		
		public CommentHeaderRow() {
			type = COMMENT_HEADER;
		}
		
		@Override
		public boolean equals(Object comment) {
			return comment instanceof CommentHeaderRow;
		}
		
		@Override
		public int hashCode() {
			return 1;
		}
	}
	
	/**
	 * Copy of one answer's id and percentage used only for ranking, so sorting does not reorder
	 * poll.votes.
	 */
	private class SimpleAnswer {
		String id;
		int percentage;
	}
	
	/**
	 * Turns a rank into a label; ranks other than 1 to 3 give an empty string.
	 */
	private String makeStringFromPosition(int position) {
		if (position == 1) {
			return "1ST PLACE";
		} else if (position == 2) {
			return "2ND PLACE";
		} else if (position == 3) {
			return "3RD PLACE";
		} else {
			return "";
		}
	}
	
	/**
	 * Ranks answers by votePercentage, highest first, and returns the 1-based place of the answer
	 * with the given id, or 1 if no id matches. Collections.sort is stable, so ties keep poll
	 * order. Example: percentages [20, 50, 30], asking for the third answer, sorts to [50, 30, 20]
	 * and returns 2.
	 */
	private int returnPositionOfVote(PollRow poll, String id) {
		int returnValue = 1;
		
		ArrayList<SimpleAnswer> simple = new ArrayList<SimpleAnswer>();
		for (Answer a : poll.votes) {
			SimpleAnswer sa = new SimpleAnswer();
			sa.id = a.voteId;
			sa.percentage = a.votePercentage;
			simple.add(sa);
		}
		
		Collections.sort(simple, new Comparator<SimpleAnswer>() {
            @Override
            public int compare(SimpleAnswer a1, SimpleAnswer a2)
            {
            	int p1 = a1.percentage;
            	int p2 = a2.percentage;
            	// Reversed comparison puts higher percentages first.
            	return p1 < p2 ? 1 : p1 > p2 ? -1 : 0;
            }
        });

		for (int i = 0; i < simple.size(); i++) {
			SimpleAnswer sa = simple.get(i);
			if (sa.id.equals(id)) {
				returnValue = i+1;
			}
		}
		
		return returnValue;
	}	
		
	/**********************************************************************************************
	 * Holder Types
	 **********************************************************************************************/
	private class UserImageClickListener implements OnClickListener {
		private String mId;
		public UserImageClickListener(String id) {
			this.mId = id;
		}
		
		public void onClick(View v) {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, GlobalUtil.getUserProfileUri(mId)));
		}
	}
	
	
	
	public class PictureHolder {
		public LinearLayout newsTitle;
		public RelativeLayout image;
		public ImageView newsPicture;
		public ImageView userImage;
		public ProgressBar progress;
		public TextView source;
		public TextView timestamp;
		public TextView title;
		public LinearLayout gameChatTitle;
		public TextView team1Name;
		public TextView team2Name;
		public TextView team1Score;
		public TextView team2Score;
		public TextView gameTime;
		public LinearLayout counts;
		TextView photoCredit;
		OneGallery gamechatImages;
		TextView galleryIndicatorCounter;
		
		public void setTypeface() {
			final Typeface font = FontUtil.LimerickExtraBoldItalic; 
			source.setTypeface(FontUtil.RobotoBold);
			title.setTypeface(font);
			timestamp.setTypeface(FontUtil.RobotoRegular);
			team1Name.setTypeface(font);
			team2Name.setTypeface(font);
			team1Score.setTypeface(font);
			team2Score.setTypeface(font);
			gameTime.setTypeface(FontUtil.RobotoRegular);
			photoCredit.setTypeface(FontUtil.RobotoRegular);
			galleryIndicatorCounter.setTypeface(FontUtil.RobotoRegular);
		}
		
		/**
		 * A "gamechat" post shows team names and scores from picture.game, with red time text when
		 * live. Any other post shows source, time and title. Upper-cased titles and scores get a
		 * trailing space appended.
		 */
		public void setTitle(PictureRow picture) {
			if (picture.postType.equals("gamechat")) {
				gameChatTitle.setVisibility(View.VISIBLE);
				newsTitle.setVisibility(View.GONE);

				team1Name.setText(picture.game.team1Name.toUpperCase());
				team2Name.setText(picture.game.team2Name.toUpperCase());
				team1Score.setText(picture.game.team1Score.toUpperCase() + " ");
				team2Score.setText(picture.game.team2Score.toUpperCase() + " ");
				gameTime.setText(picture.game.gameTime);
				if (picture.gameLive) {
					gameTime.setTextColor(Color.RED);
				} else {
					gameTime.setTextColor(lightgrey);
				}
			} else {
				gameChatTitle.setVisibility(View.GONE);
				newsTitle.setVisibility(View.VISIBLE);
				
				source.setText(picture.source);
				timestamp.setText(picture.time);		
				title.setText(picture.title.toUpperCase() + " ");
			}
		}
	}
	
	public class ContentHolder {
		TextView content;
		TextView readMore;
		
		public void setTypeface() {
			content.setTypeface(FontUtil.RobotoRegular);
			readMore.setTypeface(FontUtil.RobotoRegular);
		}
		
		/**
		 * The HTML is rendered first and URLs are linked afterwards, since addLinks scans the text
		 * that is already set.
		 */
		public void setTitle(ContentRow content) {
			this.content.setText(Html.fromHtml(content.content));
			Linkify.addLinks(this.content, Linkify.WEB_URLS);
		}
	}
	
	public class CommentHeaderHolder {
		public TextView commentHeaderText;
		
		public void setTypeface() {
			commentHeaderText.setTypeface(FontUtil.RobotoBold);
		}
		
		/**
		 * Exactly 1 uses the singular string; any other count, including 0, shows the number
		 * followed by the plural string.
		 */
		public void setTitle(CommentHeaderRow commentHeader) {
			if (commentHeader.countComments == 1) {
				commentHeaderText.setText(mActivity.getString(R.string.detailCommentSingle));
			} else  {
				commentHeaderText.setText(commentHeader.countComments + " " + mActivity.getString(R.string.detailCommentMultiple));
			}
		}
	}
	
	/**
	 * Child views of one poll answer slot; the tag on votes holds the last value animated to.
	 */
	public class AnswerHolder {
		public RelativeLayout layout;
		public ImageView space;
		public ImageView radio;
		public TextView percentage;
		public TextView text;
		public ProgressBar votes;
		public ProgressBar votesWin;
	}
		
	public class PollHolder {
		public TextView pollHeaderText;
		public TextView pollHeaderTextRight;
		public ArrayList<AnswerHolder> answers = new ArrayList<AnswerHolder>();
		/**
		 * Milliseconds between one-percent animation steps; for example 0 to 60 sends 61 steps
		 * over about 305 ms.
		 */
		private int sleepTime = 5;
		
		public void setTypeface() {
			pollHeaderText.setTypeface(FontUtil.RobotoBold);
			pollHeaderTextRight.setTypeface(FontUtil.RobotoRegular);
			for (int i = 0; i < answers.size(); i++) {
				AnswerHolder ah = answers.get(i);
				ah.text.setTypeface(FontUtil.RobotoRegular);
				ah.percentage.setTypeface(FontUtil.RobotoBold);
			}
		}
		
		/**
		 * Float division truncated to int, for example 1 of 3 gives 33, so the percentages may
		 * total under 100. A zero denominator does not throw: 0/0 is NaN, which casts to 0.
		 */
		public int calculatePercentage(int numerator, int denominator) {
			float n = numerator;
			float d = denominator;
			return (int) (100.0F * n / d);
		}
		
		/**
		 * Starts from the bar's last target stored in its tag, or 0 if the tag is not an Integer,
		 * and returns early when that already equals end. The new target is stored before the
		 * thread starts, so a later call begins from it and not from wherever the running
		 * animation is.
		 */
		public void animatePercentage(ProgressBar progress, int end) {
			int start = 0;
			try {
				start = (Integer)progress.getTag();
				if (start == end) {
					return;
				}
			} catch (Exception e) {
			}
			
			progress.setTag(end);
			
			if (start > end) {
				ShrinkProgressThread shrinkProgress = new ShrinkProgressThread(handler, sleepTime, start, progress, end);
				shrinkProgress.start();
			} else {
				GrowProgressThread growProgress = new GrowProgressThread(handler, sleepTime, start, progress, end);
				growProgress.start();
			}
		}
		
		/**
		 * Created while getView builds the holder, so it belongs to the UI thread's Looper; the
		 * worker threads send it values and the bar is updated on the UI thread.
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					ProgressBar progress = (ProgressBar)msg.obj;
					progress.setProgress(msg.arg1);
				} catch (Exception e) {
				}
			}
		};

		/**
		 * Fills votePercentage for every answer from the current counts. Ranking reads those
		 * values after a vote.
		 */
		public void computePercentages(PollRow poll) {
			for (int i = 0; i < poll.votes.size(); i++) {
				Answer a = poll.votes.get(i);
				a.votePercentage = calculatePercentage(a.voteCount, poll.totalVotes);
			}			
		}
		
		/**
		 * Hides the unused slots for polls of 2 to 4 answers, then shows and fills each used slot.
		 * Results stay hidden while the poll is open and the user has not voted. The winner is the
		 * first answer with a strictly higher percentage, so ties go to the earlier one and an
		 * all-zero poll has no winner (-1). Example: counts 3 and 1 of 4 give 75 and 25, and
		 * answer 0 wins.
		 */
		public void setTitle(PollRow poll) {
			switch (poll.votes.size()) {
			case 2:
				answers.get(4).layout.setVisibility(View.GONE);
				answers.get(3).layout.setVisibility(View.GONE);
				answers.get(2).layout.setVisibility(View.GONE);
				break;
			case 3:
				answers.get(4).layout.setVisibility(View.GONE);
				answers.get(3).layout.setVisibility(View.GONE);
				break;
			case 4:
				answers.get(4).layout.setVisibility(View.GONE);
				break;
			}
			
			int posOfWinner = -1;
			int highestPercentage = 0;
			
			for (int i = 0; i < poll.votes.size(); i++) {
				AnswerHolder ah = answers.get(i);
				Answer a = poll.votes.get(i);
				
				ah.layout.setVisibility(View.VISIBLE);
				ah.text.setText(a.text);
				// In the results state the radio level is 2 for the user's choice and 1 for the
				// others; level 0 is the unvoted look.
				if (poll.userVotedId.equals("") && poll.pollOpen) {
					ah.percentage.setVisibility(View.INVISIBLE);
					ah.votes.setVisibility(View.INVISIBLE);
					ah.radio.setImageLevel(0);
					
				} else {
					ah.percentage.setVisibility(View.VISIBLE);
					ah.votes.setVisibility(View.VISIBLE);
					
					if (poll.indexVoted == i) {
						ah.radio.setImageLevel(2);	
					} else {
						ah.radio.setImageLevel(1);
					}
					
					int percentage = calculatePercentage(a.voteCount, poll.totalVotes);
					a.votePercentage = percentage;
					ah.percentage.setText(percentage + "%");
					animatePercentage(ah.votes, percentage);
					ah.percentage.setTextColor(greyText);
					if (percentage > highestPercentage) {
						highestPercentage = percentage;
						posOfWinner = i;
					}
				}
			}
			
			// Game chat polls use the prediction strings and others the answer strings. The
			// winner's bar is swapped for the highlighted bar once the user has voted or the poll
			// is closed.
			if (poll.postType.equals("gamechat")) {
				if (poll.totalVotes == 1) {
					pollHeaderText.setText(mActivity.getString(R.string.detailPredictionSingle));
				} else  {
					pollHeaderText.setText(poll.totalVotes + " " +mActivity.getString(R.string.detailPredictionMultiple));
				}
				
				if (!poll.userVotedId.equals("")) {
					pollHeaderTextRight.setVisibility(View.INVISIBLE);
					for (int i = 0; i < poll.votes.size(); i++) {
						AnswerHolder ah = answers.get(i);
						if (i == posOfWinner) {
							ah.percentage.setTextColor(yellow);
							ah.votes.setVisibility(View.INVISIBLE);
							ah.votesWin.setVisibility(View.VISIBLE);
							animatePercentage(ah.votesWin, highestPercentage);
						} else {
							ah.percentage.setTextColor(greyText);
							ah.votes.setVisibility(View.VISIBLE);
							ah.votesWin.setVisibility(View.INVISIBLE);
						}
					}
				} else if (!poll.pollOpen) {
					pollHeaderTextRight.setText(mActivity.getString(R.string.detailVoteClosed));
					pollHeaderTextRight.setVisibility(View.VISIBLE);
					for (int i = 0; i < poll.votes.size(); i++) {
						AnswerHolder ah = answers.get(i);
						if (i == posOfWinner) {
							ah.percentage.setTextColor(yellow);
							ah.votes.setVisibility(View.INVISIBLE);
							ah.votesWin.setVisibility(View.VISIBLE);
							animatePercentage(ah.votesWin, highestPercentage);
						} else {
							ah.percentage.setTextColor(greyText);
							ah.votes.setVisibility(View.VISIBLE);
							ah.votesWin.setVisibility(View.INVISIBLE);
						}
					}					
				} else {
					pollHeaderTextRight.setText(mActivity.getString(R.string.detailVoteToSee));
					pollHeaderTextRight.setVisibility(View.VISIBLE);				
				}
			} else {
				if (!poll.userVotedId.equals("") || !poll.pollOpen) {
					if (poll.totalVotes == 1) {
						pollHeaderText.setText(mActivity.getString(R.string.detailAnswerSingle));
					} else  {
						pollHeaderText.setText(poll.totalVotes + " "+ mActivity.getString(R.string.detailAnswerMultiple));
					}
					for (int i = 0; i < poll.votes.size(); i++) {
						AnswerHolder ah = answers.get(i);
						if (i == posOfWinner) {
							ah.percentage.setTextColor(yellow);
							ah.votes.setVisibility(View.INVISIBLE);
							ah.votesWin.setVisibility(View.VISIBLE);
							animatePercentage(ah.votesWin, highestPercentage);
						} else {
							ah.percentage.setTextColor(greyText);
							ah.votes.setVisibility(View.VISIBLE);
							ah.votesWin.setVisibility(View.INVISIBLE);
						}
					}
					pollHeaderTextRight.setVisibility(View.INVISIBLE);
				} else {
					if (poll.totalVotes == 1) {
						pollHeaderText.setText(mActivity.getString(R.string.detailAnswerSingle));
					} else  {
						pollHeaderText.setText(poll.totalVotes + " "+ mActivity.getString(R.string.detailAnswerMultiple));
					}
					pollHeaderTextRight.setText(mActivity.getString(R.string.detailVoteToSee));
					pollHeaderTextRight.setVisibility(View.VISIBLE);					
				}
			}
		}
	}
	
	/**
	 * The tags on upCount and downCount hold the integer counts that CommentVoteClickListener
	 * reads and updates.
	 */
	public class CommentHolder {
		public TextView comment;
		public TextView relativeTime;
		public ProgressBar progress;
		public ImageView userImage;
		public String userImageUrl = "";
		public RelativeLayout upTouchArea;
		public RelativeLayout downTouchArea;
		public TextView upCount;
		public TextView downCount;
		public ImageView upImage;
		public ImageView downImage;
		public ImageView badge;
		public MyImageCallback imageCallback;
		
		public void setTypeface() {
			comment.setTypeface(FontUtil.RobotoRegular);
			relativeTime.setTypeface(FontUtil.RobotoRegular);
			upCount.setTypeface(FontUtil.RobotoRegular);
			downCount.setTypeface(FontUtil.RobotoRegular);
		}
		
		/**
		 * Selected arrows use image level 1 and white text; unselected ones use level 0 and grey.
		 */
		public void setUpSelected(boolean selected) {
			if (selected) {
				upImage.setImageLevel(1);
				upCount.setTextColor(Color.WHITE);
			} else {
				upImage.setImageLevel(0);
				upCount.setTextColor(Color.GRAY);
			}
		}
		
		public void setDownSelected(boolean selected) {
			if (selected) {
				downImage.setImageLevel(1);
				downCount.setTextColor(Color.WHITE);
			} else {
				downImage.setImageLevel(0);
				downCount.setTextColor(Color.GRAY);
			}
		}
		
		/**
		 * Renders the HTML, links URLs, sets both counts with matching tags and sets the arrow
		 * states. A badge of 0 hides the badge; any other value becomes its image level.
		 */
		public void setText(CommentRow comment) {
			this.comment.setText(Html.fromHtml(comment.comment));
			Linkify.addLinks(this.comment, Linkify.WEB_URLS);
			
			GlobalUtil.stripUnderlines(this.comment, 0);
			this.upCount.setText(comment.ups + "");
			this.upCount.setTag(comment.ups);
			this.downCount.setText(comment.downs + "");
			this.downCount.setTag(comment.downs);
			
			setUpSelected(comment.userUp);
			setDownSelected(comment.userDown);
			
			if (comment.badge == 0) {
				this.badge.setVisibility(View.INVISIBLE);
			} else {
				this.badge.setVisibility(View.VISIBLE);
				this.badge.setImageLevel(comment.badge);
			}
		}
	}
	
	private class ImageHolder {
		public ImageView image;
		public ProgressBar progress;
	}
	
	/**
	 * Fixed-list adapter for the gallery; registered observers are not kept because the list is
	 * never changed after construction.
	 */
	public class ImageSpinnerAdapter implements SpinnerAdapter {
		private List<ImageData> mList;
		public ImageSpinnerAdapter(List<ImageData> list) {
			this.mList = list;
		}
		
		public boolean isEmpty() {
			return mList.isEmpty();
		}
		
		public void registerDataSetObserver(DataSetObserver data) {
		}
		
		public void unregisterDataSetObserver(DataSetObserver data) {
			
		}
		
		public int getCount() {
			return mList.size();
		}
		
		public ImageData getItem(int position) {
			return mList.get(position);
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
		public int getItemViewType(int position) {
			return 0;
		}
		
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return null;
		}
		
		public int getViewTypeCount() {
			return 1;
		}
		
		public boolean hasStableIds() {
			return true;
		}
		
		/**
		 * Every call clears the image and starts a new load, with no check on the URL it showed
		 * before.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				ImageHolder imageHolder;
				ImageData image = getItem(position);
				
				if (convertView == null) {
					imageHolder = new ImageHolder();
					convertView = inflater.inflate(R.layout.imagegalleryitem, parent, false);
					imageHolder.image = (ImageView)convertView.findViewById(R.id.image);
					imageHolder.progress = (ProgressBar)convertView.findViewById(R.id.Progress);
					convertView.setTag(imageHolder);
				} else {
					imageHolder = (ImageHolder) convertView.getTag();
				}
				
				imageHolder.image.setImageBitmap(null);
				imageHolder.progress.setVisibility(View.VISIBLE);
				ImageUtil.imageCache.loadAsync(image.img, new MyImageCallback(mActivity, imageHolder.image, imageHolder.progress, MyImageCallback.PHOTO, 800),
						mContext);
				
				return convertView;
		}
	}
	
	/**
	 * Keeps the counter, credit and the activity's imageId in step with the gallery selection.
	 * Example: position 1 with count 5 shows "2/5". The count comes from the row's countImages,
	 * not the list size.
	 */
	private class ItemSelectedListener implements OnItemSelectedListener {
		private int mCount;
		private PictureHolder mHolder;
		private PictureRow mRow;
		
		public ItemSelectedListener(PictureHolder holder, int count, PictureRow row) {
			this.mCount = count;
			this.mHolder = holder;
			this.mRow = row;
		}
		
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    	mHolder.galleryIndicatorCounter.setText((position + 1) + "/" + mCount);
	    	ImageData image = mRow.images.get(position);
	    	mHolder.photoCredit.setText(image.credit);
	    	
	    	mActivity.imageId = image.id;
		}

		public void onNothingSelected(AdapterView<?> parent) {	
		}
	}
	
	public class UserImage {
		public ImageView userPicture;
		public ProgressBar progress;
		public MyImageCallback callback;
		public TextView text;
		
		public UserImage(ImageView image, ProgressBar progress, MyImageCallback callback, TextView text) {
			this.userPicture = image;
			this.progress = progress;
			this.callback = callback;
			this.text = text;
		}
	}
	
	/**
	 * Holds the cheer row's views: the empty and own cells, three cheerer slots and the header.
	 */
	private class GalleryHolder {
		public ArrayList<UserImage> images;
		public RelativeLayout blankCheer;
		public RelativeLayout cheerYou;
		public ImageView youImage;
		public TextView youText;
		public RelativeLayout image1;
		public RelativeLayout image2;
		public RelativeLayout image3;
		public ProgressBar youProgress;
		public MyImageCallback youCallback;
		TextView cheerHeaderText;

		/**
		 * Same singular or plural rule as the comment header, so 0 cheers shows the number with
		 * the plural string.
		 */
		public void setTitle(CheerRow gallery) {
			if (gallery.cheerCount == 1) {
				cheerHeaderText.setText(mActivity.getString(R.string.detailCheerSingle));				
			} else  {
				cheerHeaderText.setText(gallery.cheerCount + " " +mActivity.getString(R.string.detailCheerMultiple));
			}
		}
		
		public void setTypeface() {
			cheerHeaderText.setTypeface(FontUtil.RobotoBold);
			for (UserImage i : images) {
				i.text.setTypeface(FontUtil.RobotoRegular);
			}
			youText.setTypeface(FontUtil.RobotoRegular);
		}
	}
	
	/**
	 * Opens the commenter's profile with ACTION_VIEW.
	 */
	private class CommentClickListener implements OnClickListener {
		private String mUserId;

		public CommentClickListener(String userID) {
			this.mUserId = userID;
		}

		public void onClick(View v) {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, GlobalUtil.getUserProfileUri(mUserId)));
		}
	}

	/* /
	 * Steps a progress bar up from its current value to the target percentage
	 */
	public class GrowProgressThread extends Thread {
		private Handler mHandler;
		private int mSleepTime;
		private int mCurrentValue;
		private ProgressBar mBar;
		private int mPercentage;

		public GrowProgressThread(Handler handler, int sleepTime,
				int currentValue, ProgressBar bar, int percentage) {

			this.mHandler = handler;
			this.mSleepTime = sleepTime;
			this.mCurrentValue = currentValue;
			this.mBar = bar;
			this.mPercentage = percentage;
		}

		/**
		 * Sends every value from the start to the target inclusive, one per sleep; for example 40
		 * to 43 sends 40, 41, 42, 43. An interrupt or other error ends the animation quietly.
		 */
		public void run() {
			try {
				int i = mCurrentValue;
				for (; i <= mPercentage; i++) {
					Thread.sleep(mSleepTime);
					Message m = new Message();
					m.arg1 = i;
					m.obj = mBar;
					mHandler.sendMessage(m);
				}
			} catch (Throwable t) {
			}
		}
	}

	/* /
	 * Steps a progress bar down from its current value to the target percentage
	 */
	public class ShrinkProgressThread extends Thread {
		private int mSleepTime;
		private int mCurrentValue;
		private ProgressBar mBar;
		private int mPercentage;
		private Handler mHandler;

		public ShrinkProgressThread(Handler handler, int sleepTime,
				int currentValue, ProgressBar bar, int percentage) {
			this.mHandler = handler;
			this.mSleepTime = sleepTime;
			this.mCurrentValue = currentValue;
			this.mBar = bar;
			this.mPercentage = percentage;
		}

		/**
		 * Counts down inclusively; for example 43 to 40 sends 43, 42, 41, 40, one per sleep.
		 */
		public void run() {
			try {
				int i = mCurrentValue;
				for (; i >= mPercentage; i--) {
					Thread.sleep(mSleepTime);
					Message m = new Message();
					m.arg1 = i;
					m.obj = mBar;
					mHandler.sendMessage(m);
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Fire-and-forget vote request. The result is always false and nothing reads it, because the
	 * vote is already shown locally; errors are only printed.
	 */
	public class PollVote extends AsyncTask<Void, Integer, Boolean> {
		private String mId;

		public PollVote(String id) {
			this.mId = id;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				NetworkUtil.executeHTTPGet_pollVote(mId, mActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * mUserHasVoted is the state before the click in the chosen direction, which the request sends
	 * along with the direction.
	 */
	public class VoteComment extends AsyncTask<Void, Integer, Boolean> {
		private String mId;
		private String mDirection;
		private Boolean mUserHasVoted;

		public VoteComment(String id, Boolean userHasVoted, String direction) {
			this.mId = id;
			this.mUserHasVoted = userHasVoted;
			this.mDirection = direction;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				NetworkUtil.executeHTTPGet_VoteComment(mId, mUserHasVoted, mDirection, mActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	private class CommentVoteClickListener implements OnClickListener {
		private String mId;
		private String mDirection;
		private CommentHolder mCommentHolder;
		private CommentRow mComment;
		public CommentVoteClickListener(String id, String direction, CommentHolder commentHolder,
				CommentRow comment) {
			this.mId = id;
			this.mDirection = direction;
			this.mCommentHolder = commentHolder;
			this.mComment = comment;
		}

		/**
		 * Updates the counts on screen at once and sends the request in the background. Voting one
		 * way cancels an active vote the other way. Example: ups 4, downs 2, userDown true, up
		 * tapped: the request goes with userUp false, ups becomes 5, downs becomes 1, and only the
		 * up arrow stays selected.
		 */
		public void onClick(View v) {
			if (GlobalUtil.loggedIn) {
				if (this.mDirection.equals("up")) {
					// The request is built before the flag flips, so it carries the state from
					// before the click; moving it after the toggle would send the opposite value.
					new VoteComment(mId, mComment.userUp, mDirection).execute();
					int currentCount = (Integer) mCommentHolder.upCount.getTag();
					if (mComment.userUp) {
						currentCount--;
						mCommentHolder.setUpSelected(false);
					} else {
						currentCount++;
						mCommentHolder.setUpSelected(true);
					}
					mComment.userUp = !mComment.userUp;
					mComment.ups = currentCount;
					mCommentHolder.upCount.setText(currentCount + "");
					mCommentHolder.upCount.setTag(currentCount);
					if (mComment.userDown) {
						mCommentHolder.setDownSelected(false);
						mComment.userDown = false;
						mComment.downs = ((Integer) mCommentHolder.downCount.getTag())-1;
						mCommentHolder.downCount.setText(mComment.downs + "");
						mCommentHolder.downCount.setTag(mComment.downs);
					}
				} else if (this.mDirection.equals("down")) {
					new VoteComment(mId, mComment.userDown, mDirection).execute();
					int currentCount = (Integer) mCommentHolder.downCount.getTag();
					if (mComment.userDown) {
						currentCount--;
						mCommentHolder.setDownSelected(false);
					} else {
						currentCount++;
						mCommentHolder.setDownSelected(true);
					}
					mComment.userDown = !mComment.userDown;
					mComment.downs = currentCount;
					mCommentHolder.downCount.setText(currentCount + "");
					mCommentHolder.downCount.setTag(currentCount);
					if (mComment.userUp) {
						mCommentHolder.setUpSelected(false);
						mComment.userUp = false; 
						mComment.ups = ((Integer) mCommentHolder.upCount.getTag())-1;
						mCommentHolder.upCount.setText(mComment.ups + "");
						mCommentHolder.upCount.setTag(mComment.ups);
					}
				}
			} else {
				GlobalUtil.showLogInDialog(mActivity);
			}
		}
	}

	private class AnswerVoteListener implements OnClickListener {
		private int mIndex;
		private PollRow mPoll;
		private PollHolder mPollHolder;

		public AnswerVoteListener(int index, PollRow poll, PollHolder pollHolder) {
			this.mIndex = index;
			this.mPoll = poll;
			this.mPollHolder = pollHolder;
		}

		/**
		 * Acts only for an open poll, a logged-in user and no earlier vote. It records the vote
		 * locally, sends it and shows the confirmation with the answer's rank. A second tap after
		 * voting does nothing, because userVotedId is then set.
		 */
		public void onClick(View v) {			
			if (mPoll.pollOpen) {
				if (GlobalUtil.loggedIn) {
					if (mPoll.userVotedId.equals("")) {
						Answer a = mPoll.votes.get(mIndex);
						new PollVote(a.voteId).execute();
						
						a.voteCount++;

						mPoll.userVotedId = a.voteId;
						mPoll.indexVoted = mIndex;
						mPoll.totalVotes++;
	
						// Percentages must be recomputed before ranking, because
						// returnPositionOfVote sorts on votePercentage.
						mPollHolder.computePercentages(mPoll);
						mActivity.answerCount++;
						
						int pos = returnPositionOfVote(mPoll, a.voteId);

						mActivity.showPollConfirm(mPoll, mIndex, pos, makeStringFromPosition(pos), mPollHolder);

						GlobalUtil.incrementTimesVoted();
					} 
				} else {
					GlobalUtil.showLogInDialog(mActivity);
				}
			}
		}
	}
}
