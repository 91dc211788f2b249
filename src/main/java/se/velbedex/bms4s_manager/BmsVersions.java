package se.velbedex.bms4s_manager;

/**
 * The update lines for boards 1 to 5, sent one by one after "rp". The real board images are not
 * part of this source and can't be had, so each is a short, well-formed Intel HEX image: three
 * data records and the end record.
 */
public class BmsVersions {
    public static final String[] v1 = {
            ":10010000252C333A41484F565D646B727980878E57",
            ":10011000353C434A51585F666D747B828990979E47",
            ":10012000454C535A61686F767D848B9299A0A7AE37",
            ":00000001FF"};
    public static final String[] v2 = {
            ":100200004A51585F666D747B828990979EA5ACB306",
            ":100210005A61686F767D848B9299A0A7AEB5BCC3F6",
            ":100220006A71787F868D949BA2A9B0B7BEC5CCD3E6",
            ":00000001FF"};
    public static final String[] v3 = {
            ":100300006F767D848B9299A0A7AEB5BCC3CAD1D8B5",
            ":100310007F868D949BA2A9B0B7BEC5CCD3DAE1E8A5",
            ":100320008F969DA4ABB2B9C0C7CED5DCE3EAF1F895",
            ":00000001FF"};
    public static final String[] v4 = {
            ":10040000949BA2A9B0B7BEC5CCD3DAE1E8EFF6FD64",
            ":10041000A4ABB2B9C0C7CED5DCE3EAF1F8FF060D54",
            ":10042000B4BBC2C9D0D7DEE5ECF3FA01080F161D44",
            ":00000001FF"};
    public static final String[] v5 = {
            ":10050000B9C0C7CED5DCE3EAF1F8FF060D141B2213",
            ":10051000C9D0D7DEE5ECF3FA01080F161D242B3203",
            ":10052000D9E0E7EEF5FC030A11181F262D343B42F3",
            ":00000001FF"};
}
