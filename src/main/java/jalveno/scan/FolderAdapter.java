/*
 * Adapter for a list of scan folders. Position 0 is an "all" entry taken from a string resource,
 * and the rest are the directories under the projects folder. Each row shows the folder's display
 * name, its scan count and its icon, all read from disk every time the row is bound.
 */
package jalveno.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter {
    /**
     * Static, so every instance shares it, and each new adapter reloads it for all of them.
     */
    private static ArrayList<String> folderNames = new ArrayList<String>();

    public LayoutInflater inflater;

    Activity activity;

    public FolderAdapter(Activity a)
    {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadFolders(a);
    }

    /**
     * Inserting at 0 moves each folder up one position, which is why getView and getItem treat
     * position 0 specially.
     */
    void loadFolders(Activity a)
    {
        folderNames = FolderUtils.listFolders(a);
        // add element in pos 0 of the list
        folderNames.add(0, a.getString(R.string.all));

    }

    @Override
    public int getCount() {
        return folderNames.size();
    }

    @Override
    public Object getItem(int pos) {
        // Position 0, an empty list and negative positions give the empty string. Positions past
        // the end give the last folder name; for example, 7 with four entries gives index 3.
        if(pos==0 || folderNames==null || folderNames.size()==0)
            return "";
        if(pos<0)
            return "";
        if(pos>=folderNames.size())
            return folderNames.get(folderNames.size()-1);
        return folderNames.get(pos);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public static class ViewHolder {
        TextView title;
        TextView description;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated and its views are cached in a holder tag, which recycled rows
        // reuse. Themes 3 and 4 set their gradient background only when a row is inflated.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.folders_adaptor_content, null);
            switch(Prefs.getUiTheme(activity))
            {
                case 3:
                case 4:
                    convertView.setBackgroundResource(R.drawable.folders_item_grad_std);
                    break;

                default:
                    break;
            }

            holder.title = convertView.findViewById(R.id.title);
            holder.description = convertView.findViewById(R.id.description);
            holder.icon = convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.

        String fname  = folderNames.get(position);
        String folderName = fname;
        // A folder shows the name saved in folder.dat, or else its directory name. The all entry
        // shows the resource text as it is.
        if(position!=0) {
            folderName = FolderUtils.loadFolderName(activity, fname);
        }
        holder.title.setText(folderName);

        // Number of scans
        int numScans = 0;
        // The all entry counts the scans in every folder. A folder counts its own subdirectories.
        if(position == 0)
        {
            ArrayList<String> scans = FolderUtils.listAllScans(activity);
            numScans = scans.size();
        } else {
            ArrayList<String> scans = FolderUtils.listSubfolders(activity, folderNames.get(position));
            numScans = scans.size();
        }

        String snum = Integer.toString(numScans)  + " " + activity.getString(R.string.scans);
        holder.description.setText(snum);

        // Folder icon
        Bitmap image=null;
        // A folder's icon.png sits in its own directory, and the all entry's sits in the projects
        // folder itself. Without one, the stock folder drawable is shown.
        if(position!=0) {
            String folderPath = ScanApp.getProjectsFolder(activity) + "/" + folderNames.get(position);
            image = FolderUtils.loadIconFromPath(activity, folderPath);
        } else {
            image = FolderUtils.loadFolderIcon(activity);
        }
        if(image != null)
            holder.icon.setImageBitmap(image);
        else
            holder.icon.setImageResource(R.drawable.folder);

        return convertView;
    }

}
