/*
 * Maps the text status codes "1" to "5" that Assignment parses to named states, each with a label
 * used to build a status key.
 */
package pl.garrevo.mlibro.model;

public enum AssignmentStatus {

    NOT_STARTED("1", "not_started"),
    ONGOING("2", "ongoing"),
    SUBMITTED("3", "submitted"),
    COMPLETED("4", "completed"),
    ARCHIVED("5", "archived");

    private String code;
    private String label;

    AssignmentStatus(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Returns null for any code outside "1" to "5"; a null code throws because equals is called on
     * it.
     */
    public static AssignmentStatus fromCode(String code) {
        if (code.equals(AssignmentStatus.NOT_STARTED.getCode())) {
            return NOT_STARTED;
        } else if (code.equals(AssignmentStatus.ONGOING.getCode())) {
            return ONGOING;
        } else if (code.equals(AssignmentStatus.SUBMITTED.getCode())) {
            return SUBMITTED;
        } else if (code.equals(AssignmentStatus.COMPLETED.getCode())) {
            return COMPLETED;
        } else if (code.equals(AssignmentStatus.ARCHIVED.getCode())) {
            return ARCHIVED;
        } else {
            return null;
        }
    }

    /**
     * Compares text exactly, so " 4" or "04" does not match the completed code.
     */
    public static boolean isCompletedCode(String code) {
        return code.equals(AssignmentStatus.COMPLETED.getCode());
    }

    public static boolean isNotStartedCode(String code) {
        return code.equals(AssignmentStatus.NOT_STARTED.getCode());
    }

    public static boolean isOngoingCode(String code) {
        return code.equals(AssignmentStatus.ONGOING.getCode());
    }

    public static boolean isSubmittedCode(String code) {
        return code.equals(AssignmentStatus.SUBMITTED.getCode());
    }

    public String getCode() {
        return code;
    }

    /**
     * For example, COMPLETED gives "status_completed".
     */
    public String getStatusKey() {
        return "status_" + label;
    }

}
