package pl.garrevo.mlibro.model;

/**
 * One row of the navigation drawer: label and icon resources, an optional section label, and
 * the marks that start and end a section.
 */
public class ProgressState {

    private int label;
    private int icon;
    /**
     * -1 means "no section label"; hasSectionLabel depends on this sentinel.
     */
    private int sectionLabel = -1;
    private boolean sectionStart;
    private boolean sectionEnd;
    private boolean selected;

    public ProgressState(int label, int icon) {
        this.label = label;
        this.icon = icon;
        this.sectionStart = false;
        this.sectionEnd = false;
        this.selected = false;
    }

    /**
     * Builder-style methods change this object and return it, for chaining.
     */
    public ProgressState setSectionLabel(int value) {
        sectionLabel = value;
        return this;
    }

    public ProgressState markSectionStart() {
        sectionStart = true;
        return this;
    }

    public ProgressState markSectionEnd() {
        sectionEnd = true;
        return this;
    }

    public int getIcon() {
        return icon;
    }

    public int getLabel() {
        return label;
    }

    public int getSectionLabel() {
        return sectionLabel;
    }

    public boolean hasSectionLabel() {
        if(sectionLabel != -1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSectionStart() {
        return sectionStart;
    }

    public boolean isSectionEnd() {
        return sectionEnd;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

}
