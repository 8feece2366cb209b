/*
 * Holds one pipeline stage: its position, operator, specification text and whether it is enabled,
 * and builds the label text shown for it.
 */
package t3.dataman.gui.screens.aggregate;

class StageEntry {

    public int      stageNum;
    public String   operator;
    public String   specification;
    public boolean  enabled = true;


    public StageEntry(int stageNum, String operator, String specification) {
        this.stageNum = stageNum;
        this.operator = operator;
        this.specification = specification;
    }

    /**
     * Gives four forms for stage 3: enabled with prefix "Stage 3", disabled with prefix "Stage 3
     * [disabled]", enabled without prefix "3", and disabled without prefix "(3)".
     */
    public String getText(boolean prefix) {
        StringBuilder text = new StringBuilder();
        if (!enabled && !prefix) {
            text.append("(");
        }
        if (prefix) {
            text.append("Stage ");
        }
        text.append(stageNum);
        if (!enabled) {
            if (!prefix) {
                text.append(")");
            }
            else {
                text.append(" [disabled]");
            }
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StageEntry that = (StageEntry) o;
        // All four fields take part in equality, including enabled, so toggling a stage makes it
        // unequal to its former state; hashCode uses the same fields, so the two stay consistent.
        if (enabled != that.enabled)
            return false;
        if (stageNum != that.stageNum)
            return false;
        if (operator != null ? !operator.equals(that.operator) : that.operator != null)
            return false;

        return specification != null ? specification.equals(that.specification) : that.specification == null;
    }

    @Override
    public int hashCode() {
        int result = stageNum;
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (operator != null ? operator.hashCode() : 0);
        result = 31 * result + (specification != null ? specification.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The enabled flag is left out of this text.
        return "StageEntry{" +
                "stageNum=" + stageNum +
                ", operator='" + operator + '\'' +
                ", specification='" + specification + '\'' +
                '}';
    }
}
