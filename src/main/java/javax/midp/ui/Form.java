/*
 * A screen that stacks a centred title, its items and a table of command buttons inside a scroll
 * view. The views are built on the first onShow, which also stores the context. Until then append
 * and set only update formItems; afterwards append attaches a new item at once, while set rebuilds
 * the whole layout. Command buttons report through FormCommandListener, three to a table row.
 */
package javax.midp.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tordetix.android.R;
import com.tordetix.android.ui.ViewHost;

import java.util.ArrayList;
import java.util.List;

import javax.midp.app.AppContext;

public class Form extends Screen {
	/**
	 * The list order gives the item numbers used by get and set. FormCommandListener reads index
	 * 0.
	 */
	List formItems = new ArrayList();

    String title;

    /**
     * null until the first onShow. append and set test it to tell whether the views exist yet.
     */
    private AppContext context;
	
	private TextView titleView;
	
	private final int wrapSize = ViewGroup.LayoutParams.WRAP_CONTENT;

	private TableLayout commandArea;

    public Form(String title) {
		this.title=title;
    	titleView = new TextView(AppContext.activity);
    	titleView.setGravity(Gravity.CENTER_HORIZONTAL);
    	AppContext.helper.style(titleView);
    	titleView.setPadding(0,0,0,5);
    }
    
	private ScrollView scrollView;
	
	private LinearLayout itemLayout;
	
	/**
	 * Needs context and itemLayout from onShow. Rows hold three buttons and count is num/3 rounded
	 * up, so 7 commands need 3 rows, with new rows starting at commands 0, 3 and 6.
	 */
	private void buildCommands(){
		this.commandArea=(TableLayout)context.getViewHost().getView(R.layout.commandarea);
		// The gap above the buttons is one default line: 16 px text plus 8 px leading, 24 px.
		this.commandArea.setPadding(0,Font.getDefaultFont().getHeight(),0,0);
		this.commandArea.setStretchAllColumns(true);
		itemLayout.addView(this.commandArea);
		int num=this.items.size();
		int count=num/3;
		if((num%3)>0){
			count++;
		}
		TableRow[] rows=new TableRow[count];
		TableRow row=null;
		for(int i=0;i<num;i++){
			 Command command=(Command)(this.items.elementAt(i));
			 Button commandButton=new Button(this.context.getContext());
			 commandButton.setText(command.getLabel());
			 AppContext.helper.style(commandButton);
			 commandButton.setOnClickListener(
			 new FormCommandListener(this, command));
			 if(i%3==0){
				 rows[0]=new TableRow(this.context.getContext());
				 row=rows[0];
				 this.commandArea.addView(row, new TableLayout.LayoutParams(wrapSize,wrapSize));
			 }
			 // On the form titled "发送聊天", two empty cells come before the "返回" button, which
			 // pushes it to the third column of its row.
			 if ("发送聊天".equals(this.title)&&"返回".equals(command.getLabel())){
				 row.addView(new TextView(context.getContext()));
				 row.addView(new TextView(context.getContext()));
				 row.addView(commandButton);
			 }else{
				 row.addView(commandButton);
			 }
		}
	}

    public int append(Item item) {
    	// A null item still takes an index but gets no view. The returned index is that of the new
    	// entry.
    	if(item!=null) {
    		if(this.context!=null){
   				item.attach(this.context, this.itemLayout);
    			View view=item.getView();
   				// addView appends at the end, so once the form is shown an appended item lands
   				// after the command table.
   				this.itemLayout.addView(view);
    		}
    	}
        formItems.add(item);
        return formItems.size() - 1;
    }

    /**
     * A bad index throws IndexOutOfBoundsException from the list.
     */
    public Item get(int itemNum) {
    	return (Item) formItems.get(itemNum);
    }

    public void set(int itemNum, Item item) {
		int size = formItems.size();
		// Only existing indices are accepted. A null item leaves everything unchanged.
		if (itemNum < 0 || itemNum >= size) {
			throw new IndexOutOfBoundsException(
					"item number is outside range of Form");
		}
		if(item!=null) {
    		if(this.context!=null){
    			// Rebuilds the whole layout: the title, the items with the new one in place of the
    			// old one at itemNum, and the command table.
    			itemLayout.removeAllViews();
    			itemLayout.addView(titleView);
    			// E.g. with three items, set(1, x) gives items 0, x and 2. Then the views of all
    			// of them are added again, followed by a new command table.
    			List items=new ArrayList();
    			items.addAll(this.formItems.subList(0, itemNum));
    			items.add(item);
    			item.attach(this.context, this.itemLayout);
    			items.addAll(this.formItems.subList(itemNum + 1, size));
    			this.formItems=items;
    			int num=formItems.size();
    			for(int i=0;i<num;i++){
    				Item it=(Item)(formItems.get(i));
    				View view=it.getView();
    				itemLayout.addView(view);
   				}		
    			this.buildCommands();
    			
    		}else{
    			// Not shown yet, so only the list entry changes, and onShow attaches the item
    			// later.
    			formItems.set(itemNum, item);
    		}
    	}
    }

	@Override
	public void onShow(AppContext context) {
		// Later calls only refocus, and the context passed then is ignored. The scroll view takes
		// focus so that key input reaches the form.
		if(this.scrollView!=null){
			this.scrollView.requestFocus();
		}else{
			ViewHost host=context.getViewHost();
			this.scrollView=(ScrollView)host.getView(R.layout.scrollview);
			this.itemLayout=(LinearLayout)host.getView(R.layout.linearlayout);
			this.scrollView.setFocusable(true);
			this.scrollView.setFocusableInTouchMode(true);
			this.scrollView.requestFocus();
	    	this.context =context;
	    	titleView.setText(this.title);
        	AppContext.helper.style(titleView);
        	scrollView.addView(itemLayout);
        	itemLayout.addView(titleView);
        	for(int i=0;i<formItems.size();i++){
        		final Item item=(Item)(formItems.get(i));
        		item.attach(this.context, itemLayout);
        		View view=item.getView();      		
            	itemLayout.addView(view);
        	}
        	this.buildCommands();
		}
	}

	@Override
	public View getView() {
		return scrollView;
	}
}
