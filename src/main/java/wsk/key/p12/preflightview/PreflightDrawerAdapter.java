package wsk.key.p12.preflightview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.List;

import wsk.key.p12.R;
import wsk.key.p12.utils.UriUtils;

/**
 * Row layout: position 0 is the profile row, positions 1 to size are the links, and the last
 * position is the divider. With three options, the count is 5 and the links sit at positions 1 to
 * 3.
 */
public class PreflightDrawerAdapter extends RecyclerView.Adapter<PreflightDrawerAdapter.ViewHolder> {

	private final List<Pair<String, Uri>> _dataset;
	private final Context                 _context;

	/**
	 * Holder for the profile row at the top of the drawer.
	 */
	public static class ProfileViewHolder extends ViewHolder {
		public final ImageView _profilePic;
		public final TextView  _profileName;
		public final TextView  _profileEmail;

		public ProfileViewHolder(View view) {
			super(view);
			_profilePic  = (ImageView) view.findViewById(R.id.profile_pic);
			_profileName = (TextView)  view.findViewById(R.id.profile_name);
			_profileEmail = (TextView)  view.findViewById(R.id.profile_email);
		}
	}


	/**
	 * Holder for a plain drawer row.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		/**
		 * The TextView contained within the row's view.
		 */
		public final TextView _textView;

		public ViewHolder(View view) {
			super(view);
			_textView = (TextView) view.findViewById(R.id.drawer_item_textview);
		}
	}

	// Returns the number of items/links in the drawer + 2 for the profile row and the divider
	@Override
	public int getItemCount() { return _dataset.size() + 2; }


	public PreflightDrawerAdapter(List<Pair<String, Uri>> dataSet, Context context) {
		_dataset = dataSet;
		_context = context;
	}


	// The layout resource id doubles as the view type
	@Override
	public int getItemViewType(int position) {
		// The layout resource id doubles as the view type, so onCreateViewHolder can inflate it
		// directly. A new kind of row needs its own layout.
		return position == 0 ? R.layout.view_profile_collapsed : position == getItemCount() - 1 ? R.layout.item_divider : R.layout.item_preflight_drawer;
	}


	/**
	 * Inflates the layout for the given view type and wraps it in a profile holder or a plain drawer holder.
	 *
	 * @see ViewHolder
	 */
	@Override
	public PreflightDrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// Inflate the layout for this view type
		View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

		PreflightDrawerAdapter.ViewHolder vh;


		// The profile layout gets a ProfileViewHolder. Link rows and the divider share the plain
		// holder, so both item_preflight_drawer and item_divider must contain
		// drawer_item_relativelayout.
		if (viewType == R.layout.view_profile_collapsed) {
			// findViewById also matches the view itself. The holder's itemView therefore has to be
			// the inflated root, because a nested view already has a parent when RecyclerView adds
			// it.
			LinearLayout constraintLayout = (LinearLayout) v.findViewById(R.id.profile_drawer_layout);
			vh = new ProfileViewHolder(constraintLayout);
		} else {
			// Get access to the relative layout of the row
			RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.drawer_item_relativelayout);
			vh = new PreflightDrawerAdapter.ViewHolder(relativeLayout);
		}

		return vh;
	}

	@Override
	public void onBindViewHolder(final PreflightDrawerAdapter.ViewHolder holder, final int position) {

		switch (getItemViewType(position)) {
			case R.layout.view_profile_collapsed:
				// This cast holds because the profile view type is always given a
				// ProfileViewHolder.
				ProfileViewHolder _profileViewHolder = (ProfileViewHolder) holder;
				updateProfilePicture();

				// The profile is read from the shared auth manager on every bind. The drawer
				// activity detaches this adapter when no user is authenticated.
				AdobeAuthUserProfile _profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
				_profileViewHolder._profileName.setText(_profile.getDisplayName());
				_profileViewHolder._profileEmail.setText(_profile.getEmail());

				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// _context must be an Activity; the drawer activity passes itself.
						PreflightNavigator.goToProfileActivity((Activity)_context);
					}
				});
				break;
			case R.layout.item_preflight_drawer:
				// Show the label of the drawer item.
				// Position - 1, because position 0 is the profile row.
				holder._textView.setText(_dataset.get(position - 1).first);
				// Clicking anywhere on the row opens the item's Uri.
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						UriUtils.handleUri(null, _dataset.get(position - 1).second, false);
					}
				});
				break;
			// The divider row has nothing to bind.
			default:
				break;
		}
	}


	/**
	 * Placeholder for updating the profile picture; currently does nothing.
	 */
	private void updateProfilePicture() {
	}
}
