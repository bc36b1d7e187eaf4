/*
 * Shows one button per page of a table of contents and, on tap, tells the WebView to switch to
 * that page by running a JavaScript changePage call. Page entries are strings holding zero-based
 * numbers; the button shows the one-based number while the call passes the raw string.
 */
package pl.garrevo.mlibro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import norretix.exception.NorretixException;
import pl.garrevo.mlibro.R;

public class TocAdapter extends RecyclerView.Adapter<TocAdapter.TocHolder> {

	private List<String> pages;
	
	private WebView webView;
	
	public TocAdapter(Context context, List<String> pages, WebView webView) {
		this.pages = pages;
		this.webView = webView;
	}
	
	@Override
	public int getItemCount() {
		return this.pages.size();
	}

	@Override
	public void onBindViewHolder(TocHolder holder, int position) {
		final String page = this.pages.get(position);
		//displayed page number is from 1
		int number = Integer.parseInt(page);
		// Example: the entry "4" is labelled 5; a non-numeric entry makes parseInt throw
		// NumberFormatException during binding.
		holder.tocButton.setText(String.valueOf(number+1));
		
		holder.tocButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The page string is inserted as the call argument unchanged, so the entry "4"
					// runs changePage(4).
					webView.loadUrl("javascript:changePage("+page+");");
				}
				catch(Exception e) {
					// Creating NorretixException is the only handling; a failed call leaves the page
					// unchanged.
					new NorretixException(e);
				}
			}
		});
	}

	@Override
	public TocHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		//resource row view
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.screen5_web_resource_toc_row, null);
		
		return new TocHolder(view);
	}
	
	public static class TocHolder extends RecyclerView.ViewHolder {
		
		private Button tocButton;

		public TocHolder(View v) {
			super(v);
			
			//find button
			this.tocButton = (Button)v.findViewById(R.id.resourceTocButton);
		}
		
	}
	
}
