/*
 * Holds one board cell: the prize id, name, image, background colour, drawing rectangle, and an
 * optional listener fired through notifyListener.
 */
package lottery;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
* 抽奖的奖品格子
*/
public class PrizeSlot {
    
    private int id;
    private String name;
    private Bitmap bitmap;
    private int bgColor;
    private Rect rect; // 绘制的区域
    private SlotListener l;
    
    public interface SlotListener{
        public void onTriggered();
    }
    
    public void notifyListener() {
        // Does nothing when no listener has been set.
        if (l != null) l.onTriggered();
    }   
    
    public int getBgColor() {
        return bgColor;
    }
    
    public Bitmap getBitmap() {
        return bitmap;
    }
    
    public int getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public Rect getRect() {
        return rect;
    }
    
    public boolean containsPoint(Point pt) {
        // Requires setRect to have been called first. Rect.contains counts the left and top edges
        // as inside and the right and bottom edges as outside.
        return rect.contains(pt.x, pt.y);
    }
    
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }
    
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setListener(SlotListener l) {
        this.l = l;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
