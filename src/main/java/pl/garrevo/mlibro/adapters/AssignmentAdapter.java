/*
 * Builds one card per assignment for a list view: title, optional description, class, subject,
 * teacher, due date, status icon and text, score bar, feature icons and a lesson icon. getView
 * inflates a fresh card on every call, so the layout defaults are in place before each item is
 * bound. Each private helper fills one part of the card from the same Assignment, and the play
 * button is hidden on every card.
 */
package pl.garrevo.mlibro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import norretix.image.ImageLoader;
import norretix.model.Request;
import pl.garrevo.lib.ui.PercentageView;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.Assignment;
import pl.garrevo.mlibro.model.Lesson;

public class AssignmentAdapter extends ArrayAdapter<Assignment> {

	private Context context;
	private LayoutInflater inflater;
	private int layoutResId;

	public AssignmentAdapter(Context context, int layoutResId, List<Assignment> assignments) {
		super(context, layoutResId, assignments);
		this.context = context;
		this.layoutResId = layoutResId;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Sets the score text and the percentage bar; reset is called on the bar before the new
	 * progress is applied.
	 */
	private void bindScore(View view, Assignment oc) {
		TextView scoreView = (TextView) view.findViewById(R.id.assignmentScoreGeneral);
		scoreView.setText(oc.getProgressText());
		PercentageView pv = (PercentageView) view.findViewById(R.id.assignmentGeneralPercentageView);
		pv.reset();
		pv.setProgress(oc.getProgress());
	}
	
	/**
	 * Binds the status icon and the status label from resource ids supplied by the assignment.
	 */
	private void bindState(View view, Assignment oc) {
    	// icon + state
    	ImageView icon = (ImageView) view.findViewById(R.id.assignmentStateIcon);
    	int stateIcon = oc.getStatusIconRes();
    	// A status icon id of -1 means no icon, so the image view is removed from the layout
    	// instead of given a resource.
    	if (stateIcon == -1) {
    		icon.setVisibility(View.GONE);
    	} else {
    		icon.setImageResource(stateIcon);
    	}
		TextView stateView = (TextView) view.findViewById(R.id.assignmentState);
		// getStatusTextRes must return an existing string resource id, or getString throws
		// Resources.NotFoundException.
		String stateText = context.getString(oc.getStatusTextRes());
		stateView.setText(stateText);
	}
	
	/**
	 * Hides the play button on every card, whatever the assignment or lesson.
	 */
	private void hidePlayButton(View view, Assignment oc, Lesson lesson) {
		View playButton = view.findViewById(R.id.assignmentPlayButton);
		playButton.setVisibility(View.GONE);		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on each call, so the branches below, which only dim the card or
		// show the description, always start from the layout defaults.
		View view = inflater.inflate(layoutResId, parent, false);
		LinearLayout box = (LinearLayout) view.findViewById(R.id.assignmentCardView);
		
		Assignment assignment = getItem(position);
		// getLesson must not return null here, because its icon URL is read further down.
		Lesson lesson = assignment.getLesson();
		// dim items with status code above 2
		int statusCode = Integer.parseInt(assignment.getStatusCode());
		// The status code is parsed as an integer, so a non-numeric code throws
		// NumberFormatException; for example "3" gets the silver border while "2" keeps the
		// default background.
		if (statusCode > 2) {
			box.setBackgroundResource(R.drawable.border_shadow_silver);
		}
		// icons
		view.findViewById(R.id.elementLessonIcon).setVisibility(assignment.hasResource() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.elementUploadIcon).setVisibility(assignment.canUploadFile() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.elementEssayIcon).setVisibility(assignment.canSubmit() ? View.VISIBLE : View.GONE);
		// title
    	TextView title = (TextView) view.findViewById(R.id.assignmentTitle);
    	title.setText(assignment.getTitle());
    	// description
    	String descriptionText = assignment.getDescriptionText();
    	// getDescriptionText must not return null; an empty text leaves the description view as
    	// the layout declares it.
    	if (!descriptionText.isEmpty()) {
        	TextView descriptionView = (TextView) view.findViewById(R.id.assignmentDescription);
        	descriptionView.setVisibility(View.VISIBLE);
    		descriptionView.setText(descriptionText);
    	}
    	// class + subject name
    	TextView clazz = (TextView) view.findViewById(R.id.assignmentClazz);
    	clazz.setText(assignment.getSchoolClass());
    	TextView subject = (TextView) view.findViewById(R.id.assignmentSubject);
    	subject.setText(assignment.getSubject());
    	// teacher name
    	TextView teacher = (TextView) view.findViewById(R.id.assignmentTeacher);
    	teacher.setText(assignment.getTeacher());
    	// assignment duedate
    	TextView due = (TextView) view.findViewById(R.id.assignmentDuedate);
    	due.setText(assignment.getDueDate());
    	// icon + state    	
    	bindState(view, assignment);
    	// score
    	bindScore(view, assignment);
    	// icon
		ImageView iv1 = (ImageView) view.findViewById(R.id.assignmentIcon);
		String iconName = lesson.getIconUrl();
    	// A null or empty icon URL falls back to the bundled default icon.
    	if (iconName != null && iconName.length() > 0) {
    		// The request pairs the remote icon URL with a local cache file that
    		// AppConfig.getImageFile derives from the same URL.
    		Request req = new Request(iconName, AppConfig.getImageFile(iconName));
    		ImageLoader.getInstance(context).load(req, iv1);
    	} else {
    		ImageLoader.getInstance(context).setImageFromResource(R.drawable.default_assignment_icon, iv1);
    	}
    	// play button
		hidePlayButton(view, assignment, lesson);
    	return view;
	}

}
