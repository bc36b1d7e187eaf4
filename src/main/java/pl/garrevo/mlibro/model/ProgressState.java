package pl.garrevo.mlibro.model;

/**
 * Cell position in a progress grid, with role flags.
 */
public class ProgressState {

    private int row;
    private int column;
    /**
     * -1 means "no index"; hasIndex depends on this sentinel.
     */
    private int index = -1;
    private boolean header;
    private boolean footer;
    private boolean selected;

    public ProgressState(int row, int column) {
        this.row = row;
        this.column = column;
        this.header = false;
        this.footer = false;
        this.selected = false;
    }

    /**
     * Builder-style methods change this object and return it, for chaining.
     */
    public ProgressState withIndex(int value) {
        index = value;
        return this;
    }

    public ProgressState asHeader() {
        header = true;
        return this;
    }

    public ProgressState asFooter() {
        footer = true;
        return this;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getIndex() {
        return index;
    }

    public boolean hasIndex() {
        if(index != -1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isFooter() {
        return footer;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

}
