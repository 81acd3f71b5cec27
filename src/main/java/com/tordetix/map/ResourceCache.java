/*
 * Caches SpriteGroup resources and the sprites they reference, loads each of them once, and calls
 * back every Loader when a resource and all of its sprites are present. requestResource() starts a
 * load or joins one already running. loadResource() takes the parsed bytes and requests any
 * sprites still missing, and notifyLoaded() takes each finished sprite. Ready callbacks only sit
 * in a queue until dispatchQueued() delivers them on the caller's thread. releaseResource() frees
 * a resource and the sprites only it uses, either at once or later through flushDeferred().
 */
package com.tordetix.map;

import java.util.Hashtable;
import java.util.Vector;

import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.sprite.Sprite;
import com.tordetix.sprite.SpriteGroup;

/**
 * 资源加载器缓存管理
 * 
 */
public class ResourceCache {

	// 资源名 -> 名字(加载中) 或 SpriteGroup(已加载)
	private static final Hashtable loadedResources = new Hashtable();
	// 图片名 -> 名字(加载中) 或 Sprite(已加载)
	private static final Hashtable loadedByName = new Hashtable();

	/**
	 * Maps a resource name to the Loaders still waiting for it to become complete;
	 * activateWaiting() moves them into activeListeners.
	 */
	private static final Hashtable waitingCallbacks = new Hashtable();
	
	/**
	 * Maps a sprite name to the resource names still waiting for that sprite; markLoaded() moves
	 * them into dependents.
	 */
	private static final Hashtable pendingDependencies = new Hashtable();
	
	/**
	 * Maps a resource name to the Loaders that hold it; the resource can be freed only when this
	 * list is empty.
	 */
	private static final Hashtable activeListeners = new Hashtable();
	
	/**
	 * Maps a sprite name to the loaded resources that use it; the sprite leaves loadedByName once
	 * this list is empty.
	 */
	private static final Hashtable dependents = new Hashtable();
	
	/**
	 * Holds {listener, name, SpriteGroup} triples until dispatchQueued() runs.
	 */
	private static final Vector queuedCallbacks = new Vector();
	
	private static final Vector deferredReleases = new Vector();
	
	/**
	 * Each name is released again with a null listener and forced, which removes no listener, so
	 * only names that still have no listeners are freed.
	 */
	public static void flushDeferred()
	{
		synchronized(deferredReleases)
		{
			int maxSize = deferredReleases.size();
			for(int i = 0;i<maxSize;i++)
			{
				releaseResource(null, (String) deferredReleases.elementAt(i),true);				
			}
			
			deferredReleases.removeAllElements();			
		}
	}
	
	
	public static void requestResource(Loader listener,String name)
	{
		Object holder = loadedResources.get(name);
		
		// An unknown name is marked as loading by storing the name itself, and a single load is
		// started for it.
		if( holder == null )
		{			
			addWaitingCallback(listener, name);
			loadedResources.put(name, name);			
			SanguoCanvas.resourceLoader.startLoad(name);			
		}
		else if( holder instanceof String)
		{
			addWaitingCallback(listener, name);		
		}
		else if( holder instanceof SpriteGroup )
		{
			SpriteGroup res = (SpriteGroup)holder;
			if( res.isLoaded() )
			{				
				// A resource whose last listener left is held again, so flushDeferred keeps it.
				addListener(listener, name);
				enqueueReady(listener,name,res);				
			}
			else
			{			
				addWaitingCallback(listener, name);				
			}		
		}
	}

	private static void enqueueReady(Loader listener, String name,
			SpriteGroup res) 
	{
		synchronized(queuedCallbacks)
		{
			Object[] tmp = new Object[]{listener,name,res};
			queuedCallbacks.addElement(tmp);
		}
		
	}

	/**
	 * Drops listeners that match the given one by kind and count; a null listener drops none. With
	 * none left, the resource and any images only it used go at once if forced or loadMode is 2,
	 * and otherwise later.
	 */
	public static void releaseResource(Loader listener,String name,boolean forced)
	{
		Object holder = loadedResources.get(name);
		if( holder == null )return;
		// While the resource is still loading, only this listener's waiting entry is dropped; the
		// load goes on.
		if( holder instanceof String)
		{
			Vector callbacks = (Vector)waitingCallbacks.get(name);
			if( callbacks != null )
				callbacks.removeElement(listener);		
		}		
		else
		{
			SpriteGroup res = (SpriteGroup)holder;
			if( res == null )return;
			
			String[] deps = res.getNames();
			
			Vector listeners = (Vector)activeListeners.get(name);
			if( listeners == null )
			{
				listeners = new Vector();
			}
			
			Vector tmp = new Vector();
			
			for(int i = 0;i<listeners.size();i++)
			{
				Loader loader = (Loader)listeners.elementAt(i);
				if( listener == null || (loader.getKind() != listener.getKind() || loader.getId() != listener.getId()))
				{
					tmp.addElement(loader);
				}		
			}
			
			listeners.removeAllElements();
			
			for(int i = 0;i<tmp.size();i++)
			{
				listeners.addElement(tmp.elementAt(i));
			}

			if( listeners.size() == 0 )
			{
				activeListeners.remove(name);
				
				if( forced || SanguoCanvas.phase == 2)
				{					
					loadedResources.remove(name);
					for(int i = 0;i<deps.length;i++)
					{
						// An image still loading no longer owes this resource its sprite.
						Vector pending = (Vector)pendingDependencies.get(deps[i]);
						if( pending != null )
						{
							pending.removeElement(name);
						}
						Vector theDep = (Vector)dependents.get(deps[i]);
						if( theDep != null )
						{
							// A sprite leaves the cache only when no other loaded resource still
							// lists it, so a sprite shared by two resources survives the release
							// of one of them.
							Vector keptNames = new Vector();
							for(int j = 0;j<theDep.size();j++)
							{
								String dependent = (String)theDep.elementAt(j);
								if( !dependent.equals(name))
								{
									keptNames.addElement(dependent);
								}
							}
							theDep.removeAllElements();
							for(int j = 0;j<keptNames.size();j++)
							{
								theDep.addElement(keptNames.elementAt(j));
							}
							
							if(theDep.size() == 0)
							{
								loadedByName.remove(deps[i]);
								dependents.remove(deps[i]);
								

							}
						}
					}	
				}
				else
				{
					synchronized(deferredReleases)
					{
						deferredReleases.addElement(name);
					}
				}		
			}			
		}
	}

	/**
	 * The entry always exists here: loadedByName holds a Sprite only after markLoaded() has
	 * created it, and releaseResource() removes the two together.
	 */
	private static void addDependent(String name, String message) 
	{
		((Vector)dependents.get(name)).addElement(message);
	}

	public static void loadResource(String key,byte[] data)
	{
		SpriteGroup res = new SpriteGroup(null, data);
		loadedResources.put(key, res);
		
		String[] deps = res.getUnsetNames();
		
		for(int i = 0;i<deps.length;i++)
		{
			Object o = loadedByName.get(deps[i]);
			if( o == null )
			{
				addPendingDependency(deps[i],key);
				loadedByName.put(deps[i], deps[i]);				
				SanguoCanvas.resourceLoader.startLoad(deps[i]);					
			}
			else if( o instanceof String )
			{
				addPendingDependency(deps[i],key);
			}
			else if( o instanceof Sprite )
			{
				addDependent(deps[i],key);				
				res.setSprite(deps[i],(Sprite)o);				
				if( res.isLoaded() )
				{					
					activateWaiting(key, res);			
				}		
			}
		}		
	}
	
	
	/**
	 * markLoaded() runs first to turn the waiting resource names into dependents, so the loop
	 * reaches those resources as well as the ones already using the sprite.
	 */
	public static void notifyLoaded(String key,Sprite img)
	{
		markLoaded(key, img);
		Vector owners = (Vector)dependents.get(key);
		if( owners != null )
		{
			for(int i = 0;i<owners.size();i++)
			{
				String resKey = (String)owners.elementAt(i);
				SpriteGroup res = (SpriteGroup)loadedResources.get(resKey);
				res.setSprite(key, img);	
				if( res .isLoaded())
				{					
					activateWaiting(resKey,res);	
				}
			}
		}
	}

	/**
	 * Queues a ready callback for every entry in the merged list, including listeners that were
	 * already active.
	 */
	private static void activateWaiting(String key, SpriteGroup res) 
	{
		
		Vector callbacks = (Vector)waitingCallbacks.get(key);
		if( callbacks != null )
		{
			Vector all = (Vector)activeListeners.get(key);
			waitingCallbacks.remove(key);
			if( all == null )
			{
				all = new Vector();
			}
			for(int i = 0;i<callbacks.size();i++)
			{
				all.addElement(callbacks.elementAt(i));
			}
			
			activeListeners.put(key, all);
			
			for(int i = 0;i<all.size();i++)
			{
				Loader listener = (Loader)all.elementAt(i);
				enqueueReady(listener,key,res);			
			}		
		}		
	}

	private static void addPendingDependency(String name, String key)
	{
		Vector dep = (Vector)pendingDependencies.get(name);
		if( dep == null )
		{
			dep = new Vector();
		}
		dep.addElement(key);
		pendingDependencies.put(name, dep);		
	}
	
	public static void clearAll() {
		
		loadedResources.clear();
		loadedByName.clear();
		waitingCallbacks.clear();
		pendingDependencies.clear();
		activeListeners.clear();
		dependents.clear();
		queuedCallbacks.removeAllElements();
		deferredReleases.removeAllElements();
	}
	
	private static void addListener(Loader listener, String key) 
	{
		Vector listeners = (Vector)activeListeners.get(key);
		if( listeners == null )
		{
			listeners = new Vector();
			activeListeners.put(key, listeners);
		}
		listeners.addElement(listener);
		
	}
	
	private static void markLoaded(String name, Sprite img) 
	{
		
		// A sprite is stored and linked only if some resource is waiting for it.
		Vector needs = (Vector)pendingDependencies.get(name);
		if( needs != null )
		{
			loadedByName.put(name, img);
			Vector d = (Vector)dependents.get(name);
			pendingDependencies.remove(name);	
			if( d == null )
			{
				d = new Vector();
			}
			for(int i = 0;i<needs.size();i++)
			{
				d.addElement(needs.elementAt(i));
			}
			dependents.put(name, d);	
		}	
	}

	/**
	 * The queue is copied and emptied under its lock and load() runs outside it, so a callback
	 * that is queued during dispatch waits for the next call.
	 */
	public static void dispatchQueued() 
	{
		Object[][] queued = null;
		
		synchronized(queuedCallbacks)
		{
			queued = new Object[queuedCallbacks.size()][];
			queuedCallbacks.copyInto(queued);
			queuedCallbacks.removeAllElements();	
		}
		
		for(int i = 0;i<queued.length;i++)
		{
			Object[] args = queued[i];
			Loader listener = (Loader)args[0];
			listener.load((String)args[1], (SpriteGroup)args[2]);			
		}		
	}

	private static void addWaitingCallback(Loader listener, String name)
	{
		Vector waiting = (Vector)waitingCallbacks.get(name);
		if( waiting == null )
		{
			waiting = new Vector();
		}
		
		waiting.addElement(listener);
		waitingCallbacks.put(name, waiting);		
	}
}
