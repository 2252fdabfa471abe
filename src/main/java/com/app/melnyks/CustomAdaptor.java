/*
 * Backs a list of episode rows, each showing an item title, a status icon and a progress bar. Each
 * row's state comes from two sources: the Model's download flags, and whether a matching file
 * exists under the System/Has/data folder on external storage, which getView lists again for every
 * row. A file found on disk wins over the flags and shows a delete icon, whose click listener
 * removes that file and calls notifyDataSetChanged, so the rows are rebuilt from the new listing.
 */
package com.app.melnyks;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomAdaptor extends BaseAdapter {
	
	/**
	 * Row data. List positions are the row positions, so the position passed to inDownling and
	 * inDownloded must be inside this list or get() throws.
	 */
	List<Model>aritemtitle;
	LayoutInflater inflater;
	Context context;
	/**
	 * Replaced by a fresh directory listing each time getView runs, so a list given to the
	 * constructor or setFilelist lasts only until the next row is drawn.
	 */
	ArrayList<String> filelist;
	
	public CustomAdaptor(Context context, ArrayList<Model> arlistitemtitle,
			ArrayList<String> internalFileArray) {  	
		
		this.context=context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.aritemtitle = arlistitemtitle;
		this.filelist = internalFileArray;
			
	}
	
	public void setAritemtitle(List<Model>aritemtitle){
		
		this.aritemtitle=aritemtitle;
		
	}
	
	public void setFilelist(ArrayList<String> filelist){	
		
		this.filelist=filelist;
		
	}
	
	/**
	 * Only changes the model flag. The row shows the change the next time getView runs for it.
	 */
	public void inDownling(int position,boolean yesno){
		
		aritemtitle.get(position).IN_DOWNLODING=yesno;
					
	}
	
	public void inDownloded(int position,boolean yesno){
		aritemtitle.get(position).IN_DOWNLOADED=yesno;			
	}
		
	
	@Override
	public int getCount() {
		
		return  aritemtitle.size();
	}

	@Override
	public Object getItem(int position) {
		
		return aritemtitle.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
public static class ViewHolder{		
		
		ImageView imarrow;
		TextView title;
		ProgressBar pb;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
	     if(convertView==null){
	     
	        holder=new ViewHolder();	    
	        convertView = inflater.inflate(R.layout.episodelistrow, null, false);
	       
	        holder.imarrow=(ImageView)convertView.findViewById(R.id.episodelistrow_im_arrow);
	        holder.pb=(ProgressBar) convertView.findViewById(R.id.episodelistrow_progress);	    
	        holder.title = (TextView) convertView.findViewById(R.id.episodelistrow_tv_itemtitle);
	         
	        }else
	        	holder=(ViewHolder) convertView.getTag();
	        	             	
	        // The stored file name is the part of the enclosure URL after the last '/'. For
	        // example, "a/b/ep1.pdf" gives "ep1.pdf", and a URL with no '/' gives the whole
	        // string, since -1 + 1 = 0.
	        Model modelitemurl = aritemtitle.get(position);
            String name= modelitemurl.getitemenclouserurl(); 
            String pdfname= modelitemurl.getitemtitle();
            
            holder.title.setText(pdfname);
	        
	        if(modelitemurl.IN_DOWNLOADED){
	        	
		          holder.pb.setVisibility(View.GONE);
		          
	        }else if(modelitemurl.IN_DOWNLODING){
	        	
	        	setImageResource(holder.imarrow, R.drawable.red,null);
	            holder.pb.setVisibility(View.VISIBLE);                 
	           	        
	        }else{
	        	
	        	      holder.pb.setVisibility(View.GONE);	        	     
	        	      setImageResource(holder.imarrow, R.drawable.grey,null);
	        	      
	        }
	        
	        
	        // If the folder is missing it is created first. If list() returns null, an empty list
	        // is used, so no row matches a file.
	        File	internalFile = new File(
					Environment.getExternalStorageDirectory()
							+ "/System/Has/data/");

			if (!internalFile.exists()) {
				
				internalFile.mkdirs();
				
			}

			String[] files = internalFile.list();
			filelist = files != null ? new ArrayList<String>(Arrays.asList(files)) : new ArrayList<String>();
		
			// A downloaded file is stored either under its URL file name or prefixed with the item title
			if (filelist.contains(name.substring(
					name.lastIndexOf('/') + 1, name
							.length()))) {	
				
				// The matched file name becomes the icon's tag, which the click listener joins to
				// the folder path to find the file to delete.
				setImageResource(holder.imarrow, R.drawable.ic_delete,
						name.substring(name.lastIndexOf('/') +	 1,	name.length()));
				
				holder.pb.setVisibility(View.GONE);
			

			} else if (filelist.contains(pdfname
						+ name.substring(name.lastIndexOf('/') + 1,
								name.length()))) {

					setImageResource(holder.imarrow, R.drawable.ic_delete, pdfname + name
							.substring(name.lastIndexOf('/') + 1,
									name.length()));
					
					holder.pb.setVisibility(View.GONE);
					
				
			}else if(modelitemurl.IN_DOWNLODING){					
				
	        	setImageResource(holder.imarrow, R.drawable.red,null);
	            holder.pb.setVisibility(View.VISIBLE);    
	            
			} else {
				
				holder.pb.setVisibility(View.GONE);
				setImageResource(holder.imarrow, R.drawable.grey,null);
				
			}
	      
			// The holder is set as the tag on both paths, so a recycled row can be bound again.
			convertView.setTag(holder);
	
			return convertView;
	}
	
    /**
     * Only the delete icon is made clickable. Any other icon clears the listener and clickability,
     * so a recycled row cannot delete a file. A null path leaves the view's earlier tag in place.
     */
    public void setImageResource(ImageView imageView,int resId,String path) {
    	
        imageView.setImageResource(resId);

        if (resId == R.drawable.ic_delete) {
           
        	Log.d("TAG","Set path = " + path); 
            imageView.setOnClickListener(onClickListener);
            
            if(path!=null)
            	imageView.setTag(path);
        }
        else {
            imageView.setOnClickListener(null);
            imageView.setClickable(false);

        }
    }
	
    // Deletes the downloaded file whose name is stored in the clicked view's tag
    View.OnClickListener onClickListener = new View.OnClickListener() {
       
		@Override
        public void onClick(View v) {
     
            try {
            	
            	Log.d("TAG","ONCLICK"); 
            	Log.d("TAG","Path = " + v.getTag()); 
            	
            // The toast shows whatever delete() returns. Any exception is caught and ignored, so
            // no toast appears when one is thrown.
            if(v.getTag()!=null){
            	
            	File file = new File(
        				Environment.getExternalStorageDirectory()
        						+ "/System/Has/data/"+v.getTag());
            	
            	file.delete();
            	notifyDataSetChanged();
            	Toast.makeText(context,	"File removed",	Toast.LENGTH_SHORT).show();      	
            }
            
            } catch (Exception e) {
                
            }
        }
    };
	
	
}
