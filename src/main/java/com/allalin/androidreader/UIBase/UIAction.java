/*
 * Carries out one reader action inside the constructor; the object keeps no state of its own. A
 * special-link detector may consume the action's URL first. Otherwise the action's widget type
 * picks the route: movies go to the current interactive container, sounds are matched against the
 * sound lists of the page, scrollable or state passed as o plus the current page, slideshows go to
 * a matching MultistateViewFlipper, page links become a tp-pagelink URL, web links go to the
 * activity, and web overlays open a PDF or add an overlay view. Sound control works on the static
 * stream held in UISound.
 */
package com.allalin.androidreader.UIBase;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.LongpageInteractiveContainer;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.webview.UIWeboverlay;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.core.PageInteractiveContent;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

import java.util.ArrayList;

public class UIAction{
	
	public UIAction(final TwixlReaderAndroidActivity activity, Action a, Object o, int identifier){
		TMLog.ed(UIAction.class, "doAction");
		// When the detector handles the URL, no other branch runs.
		if(TpLinkUtil.tpLinkDetect(activity, a.getUrl())){
                        TMLog.w(getClass(), "Special tp link detected : "+a.getUrl());
			return;
		} else if(a.getActionWidget().equals(Action.MOVIE) && (o!=null)){
			activity.stopCurrentAudio();
			RelativeLayout rl = activity.getInteractiveContainer();
			// Only these two container types receive movie actions; any other container is
			// ignored.
			if (rl instanceof PageInteractiveContent) {
			    PageInteractiveContent ic = (PageInteractiveContent)rl;
			    ic.checkForMovieActions(a);
                        } else if (rl instanceof LongpageInteractiveContainer) {
                            LongpageInteractiveContainer ic = (LongpageInteractiveContainer)rl;
                            ic.checkForMovieActions(a);
                        }
			
		} else if(a.getActionWidget().equals(Action.SOUND) && (o!=null)){
			// The playing sound is stopped only when its id differs from the action's sound, so
			// the same sound stays available for the pause or resume options below.
			if(UISound.mSound!=null && UISound.mSound.getId()!=a.getSound()){
				activity.stopCurrentAudio();
			}
			
			if(o instanceof Page){
				Page p = (Page)o;
				ArrayList<Sound>sounds = p.getSounds();
				if(sounds.size()>0){
					checkForSounds(activity,a,sounds);
				}
			} else if(o instanceof Scrollable){
				Scrollable s = (Scrollable) o;
				ArrayList<Sound>sounds = s.getSounds();
				if(sounds.size()>0){
					checkForSounds(activity,a,sounds);
				}
				// the sounds of the current page are checked too
				Page p = activity.getCurrentPageObject();
				sounds = p.getSounds();
				if(sounds.size()>0){
					checkForSounds(activity,a,sounds);
				}
			} else if(o instanceof State){
				State s = (State) o;
				ArrayList<Sound>sounds = s.getSounds();
				if(sounds.size()>0){
					checkForSounds(activity,a,sounds);
				} 
				// the sounds of the current page are checked too
				Page p = activity.getCurrentPageObject();
				sounds = p.getSounds();
				if(sounds.size()>0){
					checkForSounds(activity,a,sounds);
				}
			}
			
		} else if(a.getActionWidget().equals(Action.SLIDESHOW)){
			checkForSlideshows(activity,a);
		} else if(a.getActionWidget().equals(Action.PAGELINK)){
			// stop any playing audio before going to another page
			activity.stopCurrentAudio();
			activity.checkForTpPagelink("tp-pagelink://"+a.getArticle()+"/"+a.getPage());
		} else if(a.getActionWidget().equals(Action.WEBLINK)){
			activity.doWeblink(a.getUrl());
		} else if(a.getActionWidget().equals(Action.WEBOVERLAY)){
			// The suffix test is case-sensitive; spaces are encoded as %20 before the PDF is
			// handed off.
			if(a.getUrl().endsWith(".pdf")){
				PdfUtil.handlePdf(activity,a.getUrl().replace(" ", "%20"));
			} else {
				String newUrl = TMFile.getWebviewUrl(a.getUrl());
				// The dialog appears only when the resolved URL needs a connection and the device
				// has none.
				if(activity.connectionNeededUrl(newUrl) && !Util.hasNetworkConnection(activity)){
					activity.showNoConnectionDialog();
				} else {
					ScrollView scrollview = activity.getScrollView(ReaderApplication.currentArticle);
					// The scroll view's first child is cast to RelativeLayout; the overlay is
					// built with the current scroll offset so it appears over the visible part of
					// the article.
					RelativeLayout rl = (RelativeLayout) scrollview.getChildAt(0);
					UIWeboverlay ol = new UIWeboverlay(activity, a, false, scrollview.getScrollY());
					rl.addView(ol);
					// Rotation stays locked while the overlay is shown.
					Util.lockRotation(activity);
				}
			}
			// Sent for every web overlay action, whether it opened a PDF, showed the dialog or
			// added an overlay.
			activity.sendMessageBack("assetLoad", a.getUrl());
		}
	}
	
	/**
	 * Finds the first MultistateViewFlipper child whose view id, as a string, equals the action's
	 * slideshow id; e.g. slideshow "12" matches a flipper with id 12. Non-flipper children keep
	 * "-1" and a missing slideshow keeps "-2", so those never match.
	 */
	private void checkForSlideshows(TwixlReaderAndroidActivity activity , Action a) {
		TMLog.ed(UIAction.class, "checkForSlideshows");
		
		RelativeLayout interactiveContainer = activity.getInteractiveContainer();
		MultistateViewFlipper vf = null;
		for(int j=0;j<interactiveContainer.getChildCount();j++){
			String tag1 = "-1";
			String tag2 = "-2";
			if(interactiveContainer!=null && interactiveContainer.getChildAt(j).getClass().equals(MultistateViewFlipper.class)){
				tag1 = String.valueOf(interactiveContainer.getChildAt(j).getId());
			}
			if(a.getSlideshow()!=null){
				tag2 = a.getSlideshow();
			}
			if(interactiveContainer!=null && tag1.equals(tag2)){
				vf = ((MultistateViewFlipper)interactiveContainer.getChildAt(j));
				break;
			}
		}
		
		// Without a matching flipper the action is ignored; each option is tested on its own.
		if(vf!=null){
			if(a.getOption().equals(Multistate.GO_TO_STATE)){
				vf.gotoMultistateState(a);
			}
			if(a.getOption().equals(Multistate.GO_TO_NEXT_STATE)){
				vf.nextMultistateState(a,true,false,true);
			}
			if(a.getOption().equals(Multistate.GO_TO_PREVIOUS_STATE)){
				vf.previousMultistateState(a,false);
			}
		}
		
		
	}

	/**
	 * For each sound whose id equals the action's sound id, applies the action's option to the
	 * shared UISound stream.
	 */
	private void checkForSounds(TwixlReaderAndroidActivity activity , Action a , ArrayList<Sound> sounds) {
		TMLog.ed(UIAction.class, "checkForSounds");
		
		for(int i=0;i<sounds.size();i++){
			Sound s = sounds.get(i);
			if(s.getId() == a.getSound()){
				if(a.getOption().equals(Sound.PLAY)){
					UISound.createAudio(activity,s,0);
				}
				// PAUSE and STOP have no effect when no stream exists.
				if(a.getOption().equals(Sound.PAUSE) && UISound.audiostream!=null){
					UISound.audiostream.pause();
				}
				// RESUME toggles: pauses a playing stream, restarts a paused one, and creates the
				// sound from position 0 when no stream exists.
				if(a.getOption().equals(Sound.RESUME)){
					if(UISound.audiostream!=null){
						if(UISound.audiostream.isPlaying()){
							UISound.audiostream.pause();
						} else {
							UISound.audiostream.start();
						}
					} else {
						UISound.createAudio(activity,s,0);
					}
				}
				if(a.getOption().equals(Sound.STOP) && UISound.audiostream!=null){
					// The stream is released and cleared so a later RESUME or PLAY_RESUME creates
					// a new one.
					UISound.audiostream.release();
					UISound.audiostream = null;
				}
				if(a.getOption().equals(Sound.PLAY_RESUME)){
					if(UISound.audiostream!=null){
						if(UISound.audiostream.isPlaying()){
							UISound.audiostream.pause();
						} else {
							UISound.audiostream.start();
						}
					} else {
						UISound.createAudio(activity,s,0);
					}
				}
			}
		}
	}

}
