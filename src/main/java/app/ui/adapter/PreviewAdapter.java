/*
 * Shows a RecyclerView strip of PreviewDataModel thumbnails. The item at highlightedPosition gets
 * a highlight background. The item's type picks the thumbnail: types 1 and 2 load the path itself,
 * type 3 shows a music icon, and any other type shows a contact icon for ".vcf" paths or a
 * document icon for everything else. Tapping an item is handled by a PreviewItemClickListener
 * built with this adapter and the bound position. Items that are null or have a null or empty path
 * are left unbound.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.helpers.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.PreviewDataModel;

import java.util.List;

public class PreviewAdapter extends RecyclerView.Adapter{

  public Context context;
  public List<PreviewDataModel> items;
  public PreviewListener listener;
  /**
   * Index of the highlighted item, starting at the first one. A new value only shows once the
   * affected items are rebound.
   */
  public int highlightedPosition=0;

public PreviewAdapter(Context context,List<PreviewDataModel> items){
  this.context=context;
  this.items=items;
}


  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

    View itemView= AppUtils.inflateView(parent,R.layout.item_thumbnail_preview_screen,null,false);
    RecyclerView.ViewHolder holder=new PreviewViewHolder(itemView);
    return holder;
  }

  @Override
  public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int i) {

    PreviewViewHolder holder=(PreviewViewHolder)viewHolder;
    final PreviewDataModel item=items.get(i);
    if(item!=null){
      // The model is stored on the root under the rl_root key so that it can be read back from the
      // view later.
      holder.root.setTag(R.id.rl_root,item);
      final String url=item.getPath();
      // A null or empty path skips all binding, including the click listener.
      if(url!=null&&!"".equalsIgnoreCase(url)){

        // The background is reset to transparent for every other item because holders are
        // recycled.
        if(highlightedPosition==i){
          holder.root.setBackgroundResource(R.drawable.bkg_image_highlighter);
        }else {

         holder.root.setBackgroundResource(R.color.transparent);

        }
      int type=item.getType();
      // type 2 shows the play button over the thumbnail
      if(type==2) {
        holder.playSection.setVisibility(View.VISIBLE);
    } else {

      holder.playSection.setVisibility(View.GONE);
    }
    // types 1 and 2 load the thumbnail from the url itself
    if(type==1||type==2) {
      RequestBuilder<Drawable> builder = Glide.with(context).load(url);
      // Every load uses the "ree" drawable as both placeholder and error image.
      builder.apply(new RequestOptions().override(holder.thumbnail.getWidth(),holder.thumbnail.getHeight()).placeholder(R.drawable.ree).error(R.drawable.ree));
      builder.into(holder.thumbnail);


         }else{
      if(type==3) {
        RequestBuilder<Drawable> builder = Glide.with(context).load(R.drawable.ic_music_video_white_24dp);
            builder.apply(new RequestOptions().override(holder.thumbnail.getWidth(),holder.thumbnail.getHeight()).placeholder(R.drawable.ree).error(R.drawable.ree));
            builder.into(holder.thumbnail);


      }else{
        // The check trims the path and is case-sensitive. For example, "card.vcf " gets the
        // contact icon, but "card.VCF" gets the document icon.
        if(url.trim().endsWith(".vcf")) {
          holder.thumbnail.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
          RequestBuilder<Drawable> builder = Glide.with(context).load(R.drawable.ic_person_100px);
          builder.apply(new RequestOptions().override(holder.thumbnail.getWidth(),holder.thumbnail.getHeight()).placeholder(R.drawable.ree).error(R.drawable.ree));
          builder.into(holder.thumbnail);

        }else{
          RequestBuilder<Drawable> builder = Glide.with(context).load(R.drawable.document);
          builder.apply(new RequestOptions().override(holder.thumbnail.getWidth(),holder.thumbnail.getHeight()).placeholder(R.drawable.ree).error(R.drawable.ree));
          builder.into(holder.thumbnail);

        }

    }
      }
      // A new listener is created on each bind and captures the position from that bind.
      holder.root.setOnClickListener(new PreviewItemClickListener(PreviewAdapter.this,i));
      }
    }

  }

  @Override
  public int getItemCount() {
    // The list given to the constructor must not be null.
    return items.size();
  }

  /**
   * Caches the root, the thumbnail and the play overlay for one item.
   */
  public class PreviewViewHolder extends RecyclerView.ViewHolder{

    public RelativeLayout root,playSection;
    public ImageView thumbnail;
    public PreviewViewHolder(View itemView) {
      super(itemView);
      root=(RelativeLayout) itemView.findViewById(R.id.rl_root);
      thumbnail=(ImageView) itemView.findViewById(R.id.imgv_thumbnail_preview);
      playSection=(RelativeLayout) itemView.findViewById(R.id.rl_play_btn_section);
    }
  }

  /**
   * Declared for receiving a clicked item's view and position.
   */
  public static interface PreviewListener{
    void onItemClicked(View view, int pos);
  }
}
