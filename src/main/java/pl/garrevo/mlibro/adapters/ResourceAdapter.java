/*
 * Binds a list of Lesson objects to RecyclerView rows, each showing the lesson title and an icon,
 * and opens the tapped lesson in Screen4Lesson. Icons go through the shared ImageLoader, with
 * AppConfig.getImageFile naming the local file for each URL. The list is held by reference, so its
 * current size and order are what getItemCount and onBindViewHolder read.
 */
package pl.garrevo.mlibro.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import norretix.image.ImageLoader;
import norretix.model.Request;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.activity.Screen4Lesson;
import pl.garrevo.mlibro.model.Lesson;

public class ResourceAdapter extends RecyclerView.Adapter<ResourceAdapter.ResourceHolder> {
	
	private List<Lesson> lessons;
	
	private Context context;
	
	public ResourceAdapter(Context context, List<Lesson> lessons) {
		this.lessons = lessons;
		this.context = context;
	}
	
	@Override
	public int getItemCount() {
		return this.lessons.size();
	}

	@Override
	public void onBindViewHolder(ResourceHolder holder, int position) {
		// Final so the click listener below can capture it; a fresh listener on each bind makes a
		// reused holder open the lesson now at this position.
		final Lesson lesson = this.lessons.get(position);
		
		//title
		holder.title.setText(lesson.getTitle());
		
		//set image
		String imageUrl = lesson.getIconUrl();
		// A null or empty URL skips loading entirely.
		if(imageUrl != null && imageUrl.length()>0) {
			Request request = new Request(imageUrl, AppConfig.getImageFile(imageUrl));
			ImageLoader imageLoader = ImageLoader.getInstance(context);
			imageLoader.load(request, holder.icon);
		}

		//on click listener
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//prepare intent with lesson to open
				Intent intent = new Intent(context, Screen4Lesson.class);
				// The lesson travels as an extra under the same key the other adapters in this
				// package use for lessons.
				intent.putExtra("mlibro.key.lesson.item", lesson);
				
				//start activity
				context.startActivity(intent);
			}
		});
	}

	@Override
	public ResourceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		//resource row view
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.screen5_web_resource_row, null);
		
		return new ResourceHolder(view);
	}
	
	public static class ResourceHolder extends RecyclerView.ViewHolder {
		
		protected View layout;
		
		protected ImageView icon;
		
		protected TextView title;
		
		public ResourceHolder(View v) {
			super(v);
			
			//find and set fields
			this.layout = v.findViewById(R.id.resourceLayout);
			// Views are looked up once per holder here, so binding does not search the row again.
			this.icon = (ImageView)v.findViewById(R.id.resourceIcon);
			this.title = (TextView)v.findViewById(R.id.resourceTitle);
		}
	}
	
}
