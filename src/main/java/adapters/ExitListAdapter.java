/*
 * Shows a list of app cards, each with a name and an icon, and opens the app's link when a card is
 * tapped. onCreateViewHolder inflates a row, and the holder's constructor sets that row up once:
 * the card is a third of the screen wide, the name gets the shared typeface, and a click listener
 * is attached. onBindViewHolder then fills in the name and icon for a position. The click listener
 * reads the item at the holder's current position, so a recycled holder opens whichever item it
 * now shows.
 */
package adapters;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorlabex.sleeptimer.R;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import model.AppItem;
import util.Utils;

public class ExitListAdapter extends RecyclerView.Adapter<ExitListAdapter.ExitViewHolder> {

	/**
	 * The empty list assigned here is replaced by the constructor, so it only matters before
	 * construction finishes.
	 */
	ArrayList<AppItem> items = new ArrayList<>();
	Context context;
	/**
	 * Holds only the most recently inflated row, because each onCreateViewHolder call overwrites
	 * it.
	 */
	View currentView;
	LayoutInflater inflater;
	/**
	 * Shared by all holders and rewritten by each holder's constructor with the current display
	 * width.
	 */
	private int screenWidth;

	public ExitListAdapter(Context context, ArrayList<AppItem> items) {
		this.context = context;
		// The caller's list is stored as given, not copied. Later changes to it change what getItemCount()
		// reports.
		this.items = items;
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onBindViewHolder(final ExitViewHolder holder, int position) {
		holder.nameText.setText(items.get(position).getName());
		// The icon is fetched as a bitmap and center-cropped into the image view, with the
		// launcher icon shown until the load finishes.
		Glide.with(context).asBitmap().load(items.get(position).getIconLink())
				.apply(new RequestOptions().centerCrop().placeholder(R.mipmap.ic_launcher)).into(holder.logoImage);
	}

	@Override
	public ExitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself, while passing parent
		// still lets the layout's own params resolve.
		currentView = inflater.inflate(R.layout.exit_list_item, parent, false);
		return new ExitViewHolder(currentView);
	}

	class ExitViewHolder extends RecyclerView.ViewHolder {

		LinearLayout cardLayout;
		FrameLayout cardView;
		TextView nameText;
		ImageView logoImage;

		public ExitViewHolder(View itemView) {
			super(itemView);
			screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			cardView = itemView.findViewById(R.id.cv_main);
			// Integer division: on a 1080 px wide screen each card is 360 px wide, and its height
			// follows its content.
			cardView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth / 3, ViewGroup.LayoutParams.WRAP_CONTENT));
			nameText = itemView.findViewById(R.id.txtName);
			nameText.setTypeface(Utils.getTypeface(context));
			// A selected text view is what lets a name that ellipsizes as a marquee actually
			// scroll.
			nameText.setSelected(true);
			logoImage = itemView.findViewById(R.id.imgLogo);
			cardLayout = itemView.findViewById(R.id.cvApp);
			cardLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// The position is read at tap time rather than captured at bind time, so
						// it follows recycling and moves.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items
								.get(getAdapterPosition()).getAppLink())));
					} catch (ActivityNotFoundException anfe) {
						// Thrown when no installed app can handle the link, and the user sees a
						// fixed message instead of a crash.
						Toast.makeText(context, "You don't have Google Play installed", Toast
								.LENGTH_LONG).show();
					}
				}
			});
		}
	}
}
