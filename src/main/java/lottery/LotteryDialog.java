/*
 * Shows a lottery board in a dialog. On construction it requests the prize list, loads the icons
 * of the first eight prizes, and hands LotteryView a nine-cell board with an arrow cell at index
 * 4. When the view asks to start, it requests a prize from the server, finds the matching cell,
 * tells the view where to stop, and reports the ten-gold cost through GoldListener. When the view
 * reports the landing cell, the dialog toasts the prize title, and for goods type 2 it passes the
 * prize's count to GoldListener. Both callbacks share prizeDatas and prizeSlots.
 */
package lottery;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.widget.Toast;

import app.dialog.MessageDialog;
import app.model.GoodsItem;
import app.model.JsonRecord;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.ImageLoader;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.prize.LotteryView;
import com.ralsanix.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LotteryDialog extends Dialog implements LotteryView.PrizeWinListener {
    
    public LotteryView lotteryView;
    public List<GoodsItem> prizeDatas = new ArrayList<GoodsItem>();
    /**
     * These are the board cells in display order; they become nine entries, with the arrow at
     * index 4, once all eight images have loaded.
     */
    public List<PrizeSlot> prizeSlots = new ArrayList<PrizeSlot>(9);
    public Context context;
    /**
     * Must be set through setGoldListener before a draw completes, since both callbacks call it
     * without a null check.
     */
    public GoldListener goldListener;
    
    public LotteryDialog(Context context) {
        super(context, R.style.mian_dialog);
        this.context = context;
        setCancelable(true);
        setContentView(R.layout.act_prize);
        
        lotteryView = (LotteryView) findViewById(R.id.nl);
        // Putting the surface on top with a transparent pixel format lets the dialog behind show
        // through the undrawn areas.
        lotteryView.setZOrderOnTop(true);
        lotteryView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        lotteryView.setOnTransferWinningListener(new LotteryView.PrizePositionListener() {
            @Override
            public void onPositionChanged(int position) {
                // Board positions count the arrow cell at index 4 while prizeDatas does not, so
                // later positions shift down by one: position 5 maps to prize 4, and position 3
                // stays 3.
                if (position > 4) position -= 1; 
                GoodsItem prizeItem = prizeDatas.get(position);

                Toast.makeText(LotteryDialog.this.context, "抽中了 " + prizeItem.getTitle(), Toast.LENGTH_SHORT).show();
                
                if (prizeItem.getGoodsType() == 2) {
                    goldListener.onGoldChanged(prizeItem.getCount());
                }
            }
        });
        
        lotteryView.setPrizeListener(this);
        loadPrizes();
    }
    
    @Override
    public void startLottery() {
        ResponseHandler rh = new ResponseHandler(context, new ResponseHandler.Callback2() {
            @Override
            public void onResponse(int type, Object result, String request) {
                // The handler checks that the request name is the one it was built with before
                // acting.
                if (request.equals("GetPrize")) {
                    if (type == 1) {
                        GoodsItem prize = new GoodsItem(result.toString());
                        
                        for (int i = 0; i < prizeSlots.size(); i++) {
                            if (prize.getId() == prizeSlots.get(i).getId()) {
                                // The server's prize is matched by id to a board cell, and that
                                // cell's index, which counts the arrow, becomes the stop position.
                                lotteryView.setLottery(i);
                                break;
                            }
                        }
                        
                        goldListener.onGoldChanged(-10); // 减去十个金币
                        
                    } else if (type == 3) {
                        // The view's draw is stopped, and the dialog offers to open the pay
                        // activity class configured on the application.
                        lotteryView.stopLottery();
                        MessageDialog dlg = new MessageDialog(context).setTitleText("提示");
                        dlg.setMessage("金币不足，去充值？");
                        dlg.setPositiveButtonLabel("确定", new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                context.startActivity(new Intent(context, MsApplication.getInstance().getPayActivityClass()));
                            }
                        });
                        
                        dlg.setNegativeButtonText("取消", new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        
                        dlg.show();
                    }
                }
            }
        }, "GetPrize");
        rh.putHeader("gid", 0);
        ApiManager.getInstance().dispatch(rh);
    }
    
    public void loadPrizes() {
        ResponseHandler rh = new ResponseHandler(context, new ResponseHandler.Callback2() {
            @Override
            public void onResponse(int type, Object result, String request) {
                if (request.equals("GetPrizes")) {
                    if (type == 1) {
                        // This replaces the whole list, so later landing positions index into the
                        // latest result.
                        prizeDatas = JsonRecord.parseArray(result.toString(), GoodsItem.parser());
                        populateSlots(prizeDatas);
                    }
                }
            }
        }, "GetPrizes");
        
        // Both requests send the gid header as 0.
        rh.putHeader("gid", 0);
        ApiManager.getInstance().dispatch(rh);
    }
    
    public void populateSlots(List<GoodsItem> prizeList) {
        final PrizeSlot[] loaded = new PrizeSlot[8];
        // Expects at least eight prizes, and only the first eight become cells.
        for (int i = 0; i < 8; i++) {
            final PrizeSlot slot = new PrizeSlot();
            slot.setBgColor(0x00ffffff);
            slot.setId(prizeList.get(i).getId());
            slot.setName(prizeList.get(i).getTitle());
            
            // The callback needs a final copy of the loop index.
            final int index = i;
            
            // Each icon is requested at 500 by 500.
            ImageLoader.getInstance(context).load(prizeList.get(index).getIconUrl(), 500, 500, 0, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onLoaded(Bitmap bitmap, String imgUrl) {
                    // A slot is added only when its image loads, so the board is handed over only
                    // after all 8 images succeed. Images may load in any order; the board keeps
                    // the prizes' order.
                    if (bitmap != null) {
                        slot.setBitmap(bitmap);
                        loaded[index] = slot;
                        prizeSlots.add(slot);
                    }
                    
                    if (prizeSlots.size() == 8) {
                        // On the eighth success, the arrival-order list is replaced by the
                        // index-ordered array, so cell i holds prize i before the arrow is
                        // inserted.
                        prizeSlots.clear();
                        prizeSlots.addAll(Arrays.asList(loaded));
                        PrizeSlot slot = new PrizeSlot();
                        slot.setBgColor(0x00ffffff);
                        
                        Bitmap arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow);
                        // The arrow cell gets a fixed id, a fixed name and the arrow drawable
                        // instead of a loaded icon.
                        slot.setId(10000);
                        slot.setName("抽奖");
                        slot.setBitmap(arrowBitmap);

                        prizeSlots.add(4, slot); // 把箭头加到下标为 4 的位置
                        lotteryView.setPrizes(prizeSlots);
                    }
                }
            });
        }
    }
    
    public interface GoldListener {
        public void onGoldChanged(int delta);
    }
    
    public void setGoldListener(GoldListener l) {
        goldListener = l;
    }
}
