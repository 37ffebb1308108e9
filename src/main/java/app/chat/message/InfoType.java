/*
 * Kinds of informational row that an InfoItem can carry.
 */
package app.chat.message;

public enum InfoType {
    INFO_MSG,
    INFO_HEADING,
    INFO_DETAIL,
    INFO_REMAINING,
    INFO_DIVIDER,
    INFO_HEADING_1_to_1
}
