/*
 * Holds one message row from the push list, built in MessageMain.getPushList; only the read flag
 * can change afterward, through setis_read. Being Serializable lets an instance be placed in
 * Intent or Bundle extras.
 */
package zallera.tkp_push_message;

import java.io.Serializable;

public class MessageData implements Serializable {
    private int id;
    private String tag;
    private String title;
    private String date;
    private String content;
    /**
     * Whether the list item has a picture, taken from the list's image flag; the pictures
     * themselves are loaded by MessageContent.
     */
    private boolean image;
    private boolean is_read = false;

    public MessageData(int id, String tag, String title, String date, boolean _is_read, boolean image, String content){
        this.id = id;
        this.tag = tag;
        this.image = image;
        this.title = title;
        this.date = date;
        this.is_read = _is_read;
        this.content = content;
    }

    public int getId(){
        return this.id;}
    public String getTag(){
        return this.tag;}
    public String getTitle(){
        return this.title;}
    public String getDate(){
        return this.date;}
    public boolean getis_read(){
        return this.is_read;}
    public void setis_read(boolean b){
        this.is_read = b;}
    public boolean getImage(){
        return this.image;}
    public String getContent(){
        return this.content;}

}
