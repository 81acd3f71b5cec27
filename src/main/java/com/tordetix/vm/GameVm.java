/*
 * Keeps a registry of script engine instances, each wrapping a BeamVm built from a gunzipped .etf
 * module, and drives their loading, per-frame update, painting, input dispatch and teardown. load
 * uses cached bytes or reads the resource; in mode 1 a missing module is requested from the
 * "game_world" instance through LoadEtfStart, and etfState stays 1 until onEtfLoaded or update's
 * 60-second timeout clears every waiting name, after which checkEtfDone sends LoadEtfEnd.
 * loadBytes loads missing imports first as kind 2, builds the instance, runs function 0 and
 * registers it, and later registry entries are treated as on top. Each instance owns Panels whose
 * registry order sets their stacking as well. destroy only flags an instance, and release disposes
 * its engine, unregisters it, notifies the game world and drops its objects from the shared id
 * map.
 */
package com.tordetix.vm;

import com.tordetix.core.Registry;
import com.tordetix.net.PacketBuffer;
import com.tordetix.sanguo.GameState;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.widget.LayoutPanel;
import com.tordetix.widget.Panel;
import com.tordetix.widget.Widget;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.midp.ui.Graphics;

public class GameVm {
	/**
	 * Id of the last constructed instance named "game_world"; release uses it to find the instance
	 * to notify.
	 */
	public static int gameWorldId=0;
	/**
	 * All live instances keyed by Integer id; scans treat the last entries as topmost for
	 * painting, dispatch and update.
	 */
	private static Registry instances=new Registry();
	private byte state=0;//0-no ui,1-has ui,2-imported module
	/**
	 * This instance's panels keyed by themselves; enablePiece re-inserts a panel so it becomes the
	 * topmost.
	 */
	private Registry pieces=new Registry();
	private int savedPanelY=-1000;
	/**
	 * Keys this instance added to objectsById, so release removes exactly those from the shared
	 * map.
	 */
	private Hashtable localObjects=new Hashtable();
	/** -1 idle, 1 waiting for .etf files to arrive */
	public static byte etfState=-1;
	/**
	 * Name to start time in ms of each module still awaited remotely; emptying it ends the waiting
	 * state.
	 */
	private static Hashtable etfStartTimes=new Hashtable();
	/**
	 * Encoded objects left by loadFromObject until takePending removes them.
	 */
	private static Hashtable pendingObjects=new Hashtable();
	private static Hashtable etfBytes=new Hashtable();
	/** Names last loaded with persistent false. */
	private static Hashtable transientNames=new Hashtable();
	private boolean destroyed;
	private static GameUtils idGenerator=new GameUtils();
	/**
	 * Widgets of every instance keyed by their state[29] value.
	 */
	private static Hashtable objectsById=new Hashtable();
	private boolean remote;
	private boolean ready;
	private String worldName;
	private boolean persistent;
	public BeamVm engine;
	private Integer instanceId;

	/**
	 * load, then linkModules, then id; a throw in either escapes before loadBytes registers the
	 * instance, so a failed module leaves no entry.
	 */
	private GameVm(String name,byte[] data,byte[] extra,byte kind) throws IOException {
		worldName=name;
		state=kind;
		// Kind 1 instances start out persistent unless load was asked otherwise.
		if(kind==1) {
			persistent=!transientNames.containsKey(name);
		}
		engine=new BeamVm(this);
		engine.load(data);
		engine.linkModules();
		instanceId=new Integer(idGenerator.nextId());
		ready=true;
		if("game_world".equals(worldName)) {
			gameWorldId=instanceId.intValue();
		}
	}

	/**
	 * Returns the new instance id, or 0 when nothing loaded: missing data in mode 0, a remote
	 * request in mode 1, an unknown mode, or any swallowed exception. A ready instance of the same
	 * name is destroyed and released first, even if the new load then fails.
	 */
	public static int load(String name,byte mode,boolean persistent) {
		int ret=0;
		GameVm vm=getByName(name);
		if(vm!=null&&vm.ready) {
			vm.destroy();
			vm.release();
		}
		// Recorded before construction because the constructor reads transientNames to set
		// persistent.
		if(persistent) {
			transientNames.remove(name);
		}else {
			transientNames.put(name,name);
		}
		// Cached bytes are stored already gunzipped by loadBytes, so the cached branch below
		// passes them on without gunzip. Only names in SanguoCanvas.cachedNames are ever cached.
		byte[] data=(byte[])etfBytes.get(name);
		if(data==null) {
			data=SanguoCanvas.resourceLoader.loadBytes(name+".etf");
			switch (mode) {
			case 0:
				if(data!=null) {
					try {
						data=GameUtils.gunzip(data);
						ret=loadBytes(name,data,(byte)0);
					}catch (Exception e) {
					}
				}
				break;
			// When data is present this case loads and breaks even if loading threw; only null
			// data falls through to the remote request.
			case 1:
				if(data!=null) {
					try {
						data=GameUtils.gunzip(data);
						ret=loadBytes(name,data,(byte)1);
					}catch (Exception e) {
					}
					break;
				}
				// not available locally: notify the game world and wait for onEtfLoaded
				SanguoCanvas.resourceLoader.deleteResource(name+".etf");
				// Start time feeds the 60-second timeout in update.
				etfStartTimes.put(name,new Long(GameUtils.now()));
				// Only the first outstanding name sends LoadEtfStart; loading "a" then "b" sends
				// one call, while both wait in etfStartTimes until each finishes.
				if(etfState==-1) {
					etfState=1;
					GameVm world=getByName("game_world");
					if(world!=null) {
						BeamVm engine=world.getEngine();
						synchronized(engine) {
							engine.callExport("LoadEtfStart",new int[]{
									engine.storeObject(name)});
						}
					}
				}
				break;
			default:
				break;
			}
		}else {
			switch (mode) {
			case 0:
				try {
					ret=loadBytes(name,data,(byte)0);
				}catch (Exception e) {
				}
				break;
			case 1:
				try {
					ret=loadBytes(name,data,(byte)1);
				}catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
		return ret;
	}

	public static int loadFromObject(String name,Object encoded) {
		pendingObjects.put(name,encoded);
		return load(name,(byte)1,true);
	}

	/**
	 * Parses the module with an engine tied to no instance just to read its import list. Imports
	 * not yet running are loaded recursively before the importer, as kind 2, which skips function
	 * 0 and the panel setup.
	 */
	private static int loadBytes(String name,byte[] data,byte kind)
			throws IOException {
		int ret=0;
		if(SanguoCanvas.cachedNames.containsKey(name)) {
			etfBytes.put(name,data);
		}
		BeamVm imp=new BeamVm(null);
		imp.parseModule(data);
		// load imported modules that are not running yet
		for(int i=0;i<imp.importNames.length;i++) {
			String impName=imp.importNames[i];
			if(getByName(impName)==null) {
				byte[] impData=SanguoCanvas.resourceLoader.loadBytes(impName+".etf");
				impData=GameUtils.gunzip(impData);
				loadBytes(impName,impData,(byte)2);
			}
		}
		GameVm vm=new GameVm(name,data,null,kind);
		// Function 0 runs before register, so while it runs the new instance cannot be found by id
		// or name.
		if(kind!=2) {
			vm.engine.callFunction(0);
		}
		if(kind==1) {
			if(GameState.worldState!=null&&!vm.remote){
				// The bottom edge of the screen's stacked panel is kept so destroy can restore it.
				// The -1000 default is not above 0, so destroy skips the restore unless one was saved.
				vm.savedPanelY=GameState.worldState.getPanelHeightSum();
				if(vm.savedPanelY>0) {
					GameState.worldState.setRightPanelY(
							SanguoCanvas.screenHeight);
				}
			}
		}
		register(vm);
		if(kind==1) {
			Hud.setProgress(32);
		}
		// This id is what load and onEtfLoaded return.
		ret=vm.instanceId.intValue();
		return ret;
	}

	public static Widget getPiece(Panel parent,int x,
			int y) {
		return parent!=null?parent.findChildAt(x,y):null;
	}

	/**
	 * Scans instances and then their panels from the top down, skipping inactive panels. A locked
	 * active panel matches any point, so it captures every lookup above lower panels.
	 */
	public static Panel findPieceAt(int x,int y) {
		Object[] values=instances.toArray();
		for(int i=values.length-1;i>=0;i--) {
			GameVm vm=(GameVm)values[i];
			if(vm.pieces!=null && vm.pieces.size()>0) {
				Object[] items=vm.pieces.toArray();
				for(int j=items.length-1;j>=0;j--) {
					Panel piece=(Panel)items[j];
					if(!piece.active) {
						continue;
					}
					if(GameUtils.rectContains(piece.state[7],
							piece.state[8],piece.state[5],
							piece.state[6],x,y)
							 || piece.locked) {
						return piece;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Disposes all engines and clears the tables without running function 5 or notifying the game
	 * world; transientNames, pendingObjects and etfState are left as they are.
	 */
	public static void reset() {
		Object[] values=instances.toArray();
		if(values!=null) {
			for(int i=0;i<values.length;i++) {
				((GameVm)values[i]).localObjects.clear();
				((GameVm)values[i]).engine.dispose();
			}
		}
		etfStartTimes.clear();
		instances.clear();
		etfBytes.clear();
		BeamVm.handleTable.clear();
		objectsById.clear();
	}

	/**
	 * Kinds 1, 3 and 4 skip inactive panels; any other kind, such as dispatch event 2, reaches
	 * inactive ones too.
	 */
	private void notifyPiece(Panel piece,int kind) {
		if(piece==null || ((kind==1 || kind==3 ||
				kind==4) && !piece.active)) {
			return;
		}
		piece.fireEvent(kind, engine.halted);
	}

	/**
	 * Top-down; kind 2 and destroyed instances are skipped. The buffer is rewound for each
	 * instance so each reads from the start, and the pass stops once buf.hasTag is set.
	 */
	public static void dispatchAll(PacketBuffer buf)  {
		Object[] values=instances.toArray();
		if(values==null) {
			return;
		}
		for(int i=values.length-1;i>=0;i--) {
			GameVm vm=(GameVm)values[i];
			if(vm.state==2 || vm.destroyed) {
				continue;
			}
			buf.rewind();
			vm.engine.callFunction(2);
			if(buf.hasTag) {
				return;
			}
			vm.dispatchPieces(2);
			if(buf.hasTag) {
				return;
			}
		}
	}

	private static void register(GameVm vm) {
		instances.put(vm.instanceId,vm);
	}

	/**
	 * Destroys UI instances from the top down. With kind 1 it stops at vm, so for [A,B,C] all with
	 * UI, stopOthers(B,1) destroys only C; other kinds destroy every UI instance including vm.
	 */
	public static void stopOthers(GameVm vm,int kind) {
		Object[] values=instances.toArray();
		if(values!=null) {
			for(int i=values.length-1;i>=0;i--) {
				GameVm cur=(GameVm)values[i];
				if(cur.getState()==1) {
					if(kind==1) {
						if(cur==vm) {
							break;
						}
					}
					cur.destroy();
				}
			}
		}
	}

	private static void unregister(Integer id) {
		instances.remove(id);
	}

	/**
	 * Keeps only instances named name; others are disposed and removed without function 5,
	 * notification or objectsById cleanup.
	 */
	public static void clearOthers(String name) {
		Object[] values=instances.toArray();
		if(values!=null) {
			for(int i=0;i<values.length;i++) {
				GameVm vm=(GameVm)values[i];
				if(!name.equals(vm.worldName)){
					vm.localObjects.clear();
					vm.engine.dispose();
					instances.remove(vm.instanceId);
				}
			}
		}
		etfStartTimes.clear();
		etfBytes.clear();
	}

	/**
	 * The name leaves the wait list even if loading threw, so one failed module cannot hold back
	 * LoadEtfEnd.
	 */
	public static void onEtfLoaded(String name,byte[] data) {
		try {
			int handle=loadBytes(name,
					GameUtils.gunzip(data),(byte)1);
			GameVm vm=getByName("game_world");
			if(vm!=null) {
				BeamVm engine=vm.getEngine();
				synchronized(engine) {
					engine.callExport("LoadEtfEnd1",new int[]{
							engine.storeObject(name),handle});
				}
			}
		}catch (Exception e) {
		}
		etfStartTimes.remove(name);
		checkEtfDone();
	}

	/**
	 * Instances below the topmost local UI instance are not painted; with none found painting
	 * starts at 0. Above the start, UI instances paint, kind 0 gets function 4, kind 2 is skipped.
	 */
	public static void paintAll(Graphics g,
			int projectorId, int mainId) {
		int size=instances.size();
		int i=size-1;
		// find the topmost local instance with ui, paint from there upwards
		for(;i>=0;i--) {
			GameVm vm=(GameVm)instances.toArray()[i];
			if(vm!=null) {
				if(vm.isRemote() || vm.state != 1) {
					continue;
				}
			}
			break;
		}
		if(i<0) {
			i=0;
		}
		for(;i<size;i++) {
			GameVm vm=(GameVm)instances.toArray()[i];
			if(vm.state==1) {
				vm.paintIfVisible(g);
			}else if(vm.state==0) {
				vm.engine.callFunction(4);
			}
		}
	}

	/**
	 * False if any UI instance is local, or, when persisted is set, remote and persistent; true
	 * otherwise, including an empty registry.
	 */
	public static boolean allReady(boolean persisted) {
		boolean ready=false;
		Object[] values=instances.toArray();
		if(values!=null) {
			for(int i=0;i<values.length;i++) {
				GameVm vm=(GameVm)values[i];
				if(vm.state==1) {
					if(!vm.isRemote()) {
						return ready;
					}else {
						if(persisted && vm.isPersistent()) {
							return ready;
						}
					}
				}
			}
		}
		return true;
	}

	public static Widget findPiece(int x,int y) {
		Panel apiece=getActivePiece();
		return apiece!=null?apiece.findFocusableAt(x,y):null;
	}

	public static GameVm getById(int id) {
		return (GameVm)instances.get(new Integer(id));
	}

	/** Moves the named instance to the end of the registry. */
	public static void moveToTop(String name) {
		GameVm vm=findByName(name);
		if(vm!=null) {
			unregister(vm.instanceId);
			register(vm);
		}
	}

	/**
	 * Fills the whole screen with the current colour as the background for local instances.
	 */
	public static void paint(Graphics g) {
		g.fillRect(0,0,
				SanguoCanvas.screenWidth,SanguoCanvas.screenHeight);
	}

	public static Object takePending(String name) {
		return pendingObjects.remove(name);
	}

	public static void destroyById(int id) {
		GameVm vm=getById(id);
		if(vm!=null) {
			vm.destroy();
		}
	}

	public static Widget getObjectById(int id) {
		return (Widget)objectsById.get(new Integer(id));
	}

	/**
	 * Returns the earliest match, while findByName returns the latest; with two instances named
	 * "x", these return the bottom and top one.
	 */
	public static GameVm getByName(String name) {
		Object[] values=instances.toArray();
		for(int i=0;i<values.length;i++) {
			if(((GameVm)values[i]).worldName.equals(name)) {
				return (GameVm)values[i];
			}
		}
		return null;
	}

	public static GameVm findByName(String name) {
		Object[] values=instances.toArray();
		GameVm vm=null;
		for(int i=0;i<values.length;i++) {
			vm=((GameVm)values[i]).worldName.equals(name)?
					(GameVm)values[i]:vm;
		}
		return vm;
	}

	/**
	 * While waiting, only timeouts are pruned and no scripts run: a name started at 1000 is
	 * dropped at 61000, as 60000 is not below 60000. Otherwise each instance runs top-down; a UI
	 * instance with no persistent UI instance above it also gets stop, and destroyed ones are
	 * released in the same pass.
	 */
	public static void update() {
		if(etfState==1) {
			Enumeration keys=etfStartTimes.keys();
			Hashtable entries=new Hashtable();
			while(keys.hasMoreElements()) {
				String name=(String)keys.nextElement();
				Long start=(Long)etfStartTimes.get(name);
				if((GameUtils.now()-start.longValue())<60000L) {
					entries.put(name,start);
				}
			}
			etfStartTimes=entries;
			checkEtfDone();
		}else{
			int size=instances.size();
			if(etfState==-1 && size>0) {
				for(int i=size-1;i>=0;i--) {
					GameVm vm=(GameVm)instances.toArray()[i];
					switch (vm.state) {
					case 0:
						vm.runScript();
						break;
					case 1:
						try {
							vm.runScript();
						}catch (Exception e) {
							vm.destroy();
						}
						if(isLastActive(vm.worldName)) {
							try {
								vm.stop();
							}catch (Exception e) {
								vm.destroy();
							}
							if(vm.isPersistent()) {
								NetworkTask.heldKeys=0L;
							}
						}
						if(vm.isDestroyed()) {
							vm.release();
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Picks the latest instance with the name and removes it without notifying the game world or
	 * clearing its objectsById entries.
	 */
	public static void shutdown(String name) {
		GameVm vm=findByName(name);
		if(vm!=null) {
			vm.engine.callFunction(5);
			vm.engine.dispose();
			instances.remove(vm.instanceId);
		}
	}

	/**
	 * Only flags the earliest match; update releases it later if it has UI.
	 */
	public static void deactivate(String name) {
		GameVm vm=getByName(name);
		if(vm!=null) {
			vm.destroy();
		}
	}

	/**
	 * True when no persistent UI instance sits above the latest instance with this name; false if
	 * its id is not registered.
	 */
	private static boolean isLastActive(String name) {
		GameVm vm=findByName(name);
		int size=instances.size();
		int idx=instances.indexOf(vm.instanceId);
		boolean result=true;
		if(idx>=0){
			idx++;
			for(;idx<size;idx++) {
				GameVm instance=(GameVm)instances.toArray()[idx];
				if(instance.state==1 && instance.isPersistent()) {
					result=false;
					break;
				}
			}
		}else {
			result=false;
		}
		return result;
	}

	public static Registry getSessions() {
		return instances;
	}

	public static int nextId() {
		return idGenerator.nextId();
	}

	public static String getActiveName() {
		for(int i=instances.size()-1;i>=0;i--) {
			GameVm vm=(GameVm)instances.toArray()[i];
			if(vm.state==1) {
				return vm.worldName;
			}
		}
		return null;
	}

	public static GameVm getActive() {
		GameVm vm;
		for(int i=instances.size()-1;i>=0;i--) {
			vm=(GameVm)instances.toArray()[i];
			if(vm.state==1) {
				return vm;
			}
		}
		return null;
	}

	/**
	 * Topmost active panel across all instances, searched like findPieceAt but ignoring position.
	 */
	public static Panel getActivePiece() {
		Object[] values=instances.toArray();
		for(int i=values.length-1;i>=0;i--) {
			GameVm vm=(GameVm)values[i];
			if(vm.pieces!=null && vm.pieces.size()>0) {
				Object[] items=vm.pieces.toArray();
				for(int j=items.length-1;j>=0;j--) {
					Panel piece=(Panel)items[j];
					if(piece.active){
						return piece;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Panels get event 1 before the engine runs function 1.
	 */
	private void runScript() {
		if(destroyed||engine==null) {
			return;
		}
		dispatchPieces(1);
		engine.callFunction(1);
	}

	private static void checkEtfDone() {
		if(etfStartTimes.size()==0) {
			etfState=-1;
			GameVm world=getByName("game_world");
			if(world!=null) {
				BeamVm engine=world.getEngine();
				synchronized(engine) {
					engine.callExport("LoadEtfEnd",null);
				}
			}
		}
	}

	/**
	 * Integer arguments pass as raw ints, others as handles from storeObject. Uses the engine of
	 * the earliest instance with this name and returns -1 when it has none.
	 */
	public int callScript(String fn,Object[] args) {
		int res=-1;
		int[] p=null;
		BeamVm engine=getByName(worldName).engine;
		if(engine!=null) {
			synchronized(engine){
				if(args!=null) {
					p=new int[args.length];
					for(int i=0;i<args.length;i++) {
						if(args[i]instanceof Integer) {
							p[i]=((Integer)args[i]).intValue();
						}else {
							p[i]=engine.storeObject(args[i]);
						}
					}
				}
				res=engine.callExport(fn,p);
			}
		}
		return res;
	}

	/**
	 * Panels start inactive; enablePiece activates them and moves them to the top.
	 */
	public Panel createPiece(int layer,int[] state,
			boolean modal,String label) {
		Panel piece=new Panel(this,layer,state,modal,label);
		pieces.put(piece,piece);
		piece.active=false;
		return piece;
	}

	public void dispatchPieces(int eventType) {
		int size=pieces.size();
		if(size>0){
			Object[] values=pieces.toArray();
			// Scan from the top for the first piece that is neither modal nor has state[20]
			// equal to 0. Events then go from there upwards. For event 2 every piece counts as
			// modal, so i ends at 0 and all pieces get the event.
			int i=size-1;
			for(;i>=0;i--) {
				Panel piece=(Panel)pieces.toArray()[i];
				if(piece!=null) {
					boolean modal=eventType==2 ||
						piece.isModal();
					if(modal||piece.state[20]==0) {
						continue;
					}
				}
				break;
			}
			if(i<0){
				i=0;
			}
			// Event 3 goes top-down and clears held keys when a locked active panel is reached;
			// other events go bottom-up from i.
			if(eventType==3) {
				for(int j=size-1;j>=i;j--) {
					Panel piece=(Panel)values[j];
					notifyPiece(piece,eventType);
					if(piece.active) {
						if(piece.locked) {
							NetworkTask.heldKeys=0L;
						}
					}
				}
			}else {
				for(int j=i;j<size;j++) {
					notifyPiece((Panel)values[j],eventType);
				}
			}
		}
	}

	/**
	 * Sets the chosen callback to null; unknown types change nothing.
	 */
	public void clearCallback(int type, Panel piece) {
		String info=null;
		switch (type) {
		case 1:
			piece.enterEvent=info;
			break;
		case 2:
			piece.dragEvent=info;
			break;
		case 3:
			piece.exitEvent=info;
			break;
		case 4:
			piece.clickEvent=info;
			break;
		default:
			break;
		}
	}

	public void setCallback(int type,Panel piece,String event) {
		switch (type) {
		case 1:
			piece.enterEvent=event;
			break;
		case 2:
			piece.dragEvent=event;
			break;
		case 3:
			piece.exitEvent=event;
			break;
		case 4:
			piece.clickEvent=event;
			break;
		default:
			break;
		}
	}

	public void addChild(LayoutPanel container,Widget child) {
		container.addChild(child);
	}

	public void insertChild(LayoutPanel container,
			Widget child,int position) {
		container.insertChild(child,position);
	}

	/**
	 * Keyed by state[29]; a second widget with the same value replaces the first in both maps.
	 */
	public void addObject(Widget item) {
		if(item!=null) {
			int idx=item.state[29];
			Integer key=new Integer(idx);
			objectsById.put(key,item);
			localObjects.put(key,item);
		}
	}

	public void detachPiece(Panel piece) {
		pieces.remove(piece);
		piece.detach();
	}

	/**
	 * Background fill only for local instances outside full screen; function 4 runs before event 4
	 * so panels draw over the engine's output.
	 */
	public void paintIfVisible(Graphics g) {
		if(!destroyed) {
			if(!remote) {
				if(!Panel.fullScreen) {
					paint(g);
				}
			}
			if(engine!=null) {
			   engine.callFunction(4);
			   dispatchPieces(4);
			}
		}
	}

	public byte getState() {
		return state;
	}

	public void removeChild(LayoutPanel container,Widget child) {
		container.removeChild(child);
	}

	public void removeObject(Widget item) {
		if(item!=null) {
			int idx=item.state[29];
			Integer key=new Integer(idx);
			objectsById.remove(key);
			localObjects.remove(key);
		}
	}

	public void disablePiece(Panel piece) {
		piece.active=false;
	}

	public void setRemote(boolean remote) {
		this.remote=remote;
	}

	public String getName() {
		return worldName;
	}

	public void enablePiece(Panel piece) {
		pieces.remove(piece);
		pieces.put(piece,piece);
		piece.active=true;
	}

	public void setReady(boolean ready) {
		this.ready=ready;
	}

	public Registry getPieces(){
		return pieces;
	}

	public void setPersistent(boolean persistent){
		this.persistent=persistent;
	}

	/**
	 * Panels get event 3 before the engine runs function 3.
	 */
	public void stop() {
		if(destroyed) {
			return;
		}else if(engine==null) {
			return;
		}else {
			dispatchPieces(3);
			engine.callFunction(3);
		}
	}

	public BeamVm getEngine() {
		return engine;
	}

	/**
	 * Only flags the instance and restores the saved panel position; the engine keeps running
	 * until release.
	 */
	public void destroy() {
		destroyed=true;
		if(state==1 && GameState.worldState!=null && !remote) {
			if(savedPanelY>0) {
				GameState.worldState.
					setRightPanelY(savedPanelY);
			}
		}
	}

	public boolean isDestroyed(){
		return destroyed;
	}

	public boolean isRemote(){
		return remote;
	}

	public boolean isReady(){
		return ready;
	}

	public boolean isPersistent(){
		return persistent;
	}

	/**
	 * The engine null check makes a second call do nothing. Unregistering first means the game
	 * world instance, when released itself, finds no instance to notify.
	 */
	public void release() {
		if(engine!=null) {
			engine.callFunction(5);
			engine.dispose();
			engine=null;
			unregister(instanceId);
			GameVm vm=getById(gameWorldId);
			if(vm!=null) {
				BeamVm engine=vm.getEngine();
				synchronized(engine) {
					engine.callExport("VMGameDestroyNotify",
						new int[]{instanceId.intValue(),
						engine.storeObject(vm),
						engine.storeObject(worldName),state});
				}
			}
			// This instance's objects leave the shared id map, whether or not the game world
			// instance is there to be told.
			Enumeration keys=localObjects.keys();
			while(keys.hasMoreElements()) {
				Integer key=(Integer)keys.nextElement();
				objectsById.remove(key);
			}
			localObjects.clear();
		}
	}

}
