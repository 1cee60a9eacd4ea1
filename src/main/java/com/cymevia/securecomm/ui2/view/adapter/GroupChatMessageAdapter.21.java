package com.cymevia.securecomm.ui2.view.adapter;

import android.view.View;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupChatMessageAdapter extends BaseMessageAdapter {

    private BaseActivity context;
    private OnMediaClickListener mediaClickListener;
    private boolean needRefreshReadCount = false;
    private HashMap<String, String> htmlMap = new HashMap<>();


    private ArrayList<Long> checkedKeywordList = new ArrayList<>();

    private HashMap<Long, String> noLinkMsgMap = new HashMap<>();

    //处理右边的url preview layout

    private void handleUrlPreviewLinkLayoutRight(GroupChatMessageHolder holder, List<UrlPreviewLinksBean> urlPreviewLinksBeans) {
        // The list must not be empty, and only its first entry is shown.
        UrlPreviewLinksBean urlPreviewLinksBean = urlPreviewLinksBeans.get(0);
        if (!urlPreviewLinksBean.getUrlTitle().isEmpty() && !urlPreviewLinksBean.getUrlDescription().isEmpty()) {
            holder.urlPreviewLayoutRight.setOnClickListener(view1 -> {
                String link = urlPreviewLinksBean.getUrlLink();
                // The scheme is added when the preview is clicked, so the stored link stays
                // unchanged.
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    link = "https://" + link;
                }
                mediaClickListener.onUrlPreviewClick(link);
            });
            //设置title
            holder.urlPreviewTitleTxtRight.setText(urlPreviewLinksBean.getUrlTitle());
            //设置description
            holder.urlPreviewDesTxtRight.setText(urlPreviewLinksBean.getUrlDescription());
            //设置图片,imageUrl如果开头是http改为https
            String _imageUrl = urlPreviewLinksBean.getImageUrl();
            if (_imageUrl.startsWith("http://")) {
                _imageUrl = _imageUrl.replace("http://", "https://");
            }
            try {
                Tools.displayImageFromUrl(context, holder.urlPreviewImageRight, _imageUrl);
            } catch (Exception e) {
                holder.urlPreviewImageRight.setVisibility(View.GONE);
            }
            if (urlPreviewLinksBean.getImageUrl().isEmpty()) {
                holder.urlPreviewImageRight.setVisibility(View.GONE);
            } else {
                holder.urlPreviewImageRight.setVisibility(View.VISIBLE);
            }
        } else {
            // The whole preview is hidden when the title or the description is empty.
            holder.urlPreviewLayoutRight.setVisibility(View.GONE);
        }
    }

    public boolean isNeedRefreshReadCount() {
        return needRefreshReadCount;
    }

    public void setNeedRefreshReadCount(boolean needRefreshReadCount) {
        this.needRefreshReadCount = needRefreshReadCount;
    }

    //处理Html背景问题

    private void handleHtmlBackground(GroupChatMessageHolder holder, boolean isRightUI) {
        // The dialog type tag is always read from the left frame, even for the right bubble. It
        // must be set, or the unboxing cast fails. Type 0 gets rounded corners; any other value
        // gets the square frame.
        int dialogType = (int) holder.textMessageFrameLeft.getTag(R.id.tag_dialog_type);
        if (isRightUI) {
            if (dialogType == 0) {
                holder.textMessageFrameRight.setBackground(Tools.getCustomDialog(0xffffffff, 8, 0,8,8));
            } else {
                holder.textMessageFrameRight.setBackgroundResource(R.drawable.dialog_frame_square_white_9);
            }
        } else {
            if (dialogType == 0) {
                holder.textMessageFrameLeft.setBackgroundResource(R.drawable.dialog_frame_white_9);
            } else {
                holder.textMessageFrameLeft.setBackgroundResource(R.drawable.dialog_frame_square_white_9);
            }
        }
    }

    /**
     * 判断是否为bot发送的HTML消息
     */

    private boolean isBotSendHtml(MsgContentBean bean, GroupChatMessage msg) {
        // Parse mode matches in any case, and only owners starting with "@" count as bots.
        return bean.getParseMode().equalsIgnoreCase("HTML") && msg.getOwner().startsWith("@");
    }

    /**
     * 将html的rgb转为hex
     */

    private String transferHtmlTag(String html) {
        // Text without an rgb color is returned as is and never cached.
        if (!html.contains("color: rgb")) {
            return html;
        }
        //已经转换过
        if (htmlMap.containsKey(html)) {
            return htmlMap.get(html);
        } else {
            String result = html;
            //检测html是否包含"color: rgb("
            //如果包含，则提取rgb值
            //将rgb值转换为16进制
            //替换原来的rgb值
            while (result.contains("color: rgb")) {
                // The slice runs from "rgb" through the first ")" after it. For "color: rgb(1, 2,
                // 3)" at index 0, rgbIndex is 7 and the slice is "rgb(1, 2, 3)".
                int colorIndex = result.indexOf("color: rgb");
                int rgbIndex = colorIndex + "color: ".length();
                int rgbEndIndex = result.indexOf(")", rgbIndex);
                int bracketIndex = result.indexOf("<", rgbEndIndex);
                int finalBracketIndex = result.indexOf(">", rgbEndIndex);
                // If a complete tag follows the color value, the original HTML is returned
                // unchanged and nothing is cached.
                if ((bracketIndex > 0) && (finalBracketIndex > bracketIndex)) {
                    return html;
                }
                String rgb = result.substring(rgbIndex, rgbEndIndex + 1);
                String hex = Tools.parseRgbToHex(rgb);
                // replace swaps every copy of this rgb value at once, so the loop runs once per
                // distinct color.
                String result2 = result.replace(rgb, hex);
                result = result2;
            }
            htmlMap.put(html, result);
            return result;
        }
    }




    public ArrayList<Long> getCheckedKeywordList() {
        return checkedKeywordList;
    }

    public HashMap<Long, String> getNoLinkMsgMap() {
        return noLinkMsgMap;
    }

    public interface EventListener {
        void onTriggerRefresh();
        void onPublishReadCountMessage(boolean isGroup, List<GroupChatMessage> readList, int readCount);
        void onShowSpecialEffect(String type);
        void onShowLottieAnimation(String fileName);
        void onShowContactCard(Contact contact);
        void onShowShareFunctionBottomSheet(GroupChatMessage message);
    }
}
