/*
 * Shows nearby pets from a PetList, one row per pet with its nickname and icon. setPetList
 * replaces the whole list each time, with no paging or merging. Rows reuse a NearPetViewHolder
 * cached in each view's tag.
 */
package com.torvovex.candyworld.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.widget.CornerImageView;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.candyworld.model.PetList;
import com.torvovex.www.R;

/**
 * 附近宠物适配器
 */
public class NearPetAdapter extends BaseAdapter {

    //属性
    private LayoutInflater inflater;
    /**
     * Null until setPetList is called, so the count is 0 and getPetAt returns null.
     */
    private PetList petList;

    //构造器
    public NearPetAdapter(Context context){
        inflater = LayoutInflater.from(context);
    }

    /**
     * 获取宠物
     * @param position 位置
     * @return 宠物
     */
    public Pet getPetAt(int position){
        return petList == null ? null : petList.getPet(position);
    }

    /**
     * 设置宠物列表
     * @param petList 宠物列表
     */
    public void setPetList(PetList petList){
        // Replaces the whole list; earlier pets are not kept.
        this.petList = petList;
        notifyDataSetChanged();
    }

    //========================================================================================
    //  BaseAdapter接口实现
    //========================================================================================

    /**
     * 获取数量
     */
    @Override
    public int getCount() {
        return petList == null ? 0 : petList.size();
    }

    /**
     * 获取条目
     * @param position 位置
     */
    @Override
    public Object getItem(int position) {
        return getPetAt(position);
    }

    /**
     * 获取条目ID
     * @param position 位置
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 获取视图
     * @param position 位置
     * @param view 视图
     * @param parent 容器
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        NearPetViewHolder holder;
        // Creates a holder only for a new row; a recycled view supplies its cached holder.
        if(view == null) {
            view = inflater.inflate(R.layout.item_cw_near_pet, null);
            holder = new NearPetViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (NearPetViewHolder) view.getTag();
        }
        holder.bindPet(petList.getPet(position));
        return view;
    }

    //========================================================================================
    //  宠物视图
    //========================================================================================

    //宠物缓存
    private static class NearPetViewHolder {
        //属性
        private TextView nameView;
        private CornerImageView imageView;
        //构造器
        public NearPetViewHolder(View itemView){
            nameView = (TextView) itemView.findViewById(R.id.item_cw_near_pet_name);
            imageView = (CornerImageView) itemView.findViewById(R.id.item_cw_near_pet_image);
        }
        //绑定数据
        public void bindPet(Pet pet){
            nameView.setText(pet.getNickname());
            // The icon is loaded on every bind, so a recycled row shows the new pet's picture.
            ImageLoader.getInstance().displayImage(pet.getIconUrl(), imageView, TorvoVexApplication.displayOptions);
        }
    }

}
