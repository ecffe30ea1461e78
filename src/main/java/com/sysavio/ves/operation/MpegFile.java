/*
 * Holds the stream properties of one transport-stream file, filled in by setters such as those
 * MPEGUtils.setVideoProperties calls, and derives values from them: audio overhead, an HD flag, a
 * frame-rate string and a localized property report. The audio collection must be set before
 * getFirstAudioRate, getAdditionalAudioOverhead or getDisplayProperties is called, since each
 * iterates it without a null check.
 */
package com.sysavio.ves.operation;

import com.evtario.jmftoy.analysis.BitRateScanner.PIDRateInfo;
import com.sysavio.ves.util.Util;

import java.awt.Dimension;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;

/**
 * The <code>MpegFile</code> class provides handling of the MPEG format.
 *
 *
 */
public class MpegFile extends MultiMediaFile{
   /**
    * One entry per audio PID with its bit rate and scanner class; the collection's iteration order
    * decides which stream counts as first.
    */
   private Collection<PIDRateInfo> audios;
	private double frameRate = 0;
	private double transportRate = 0;
	private double videoRate=0;
	private boolean dropFrame = false;
	private Dimension dimensions;
	private boolean hasCC = false;

	
	/**
	 * Frame heights strictly above this value count as HD, so a height of exactly 576 stays SD.
	 */
	public static final int SDTHRESHHOLD=576;
	
	/**
	 * Creates a <code>MpegFile</code> instance.
	 *  
	 */
	public MpegFile() {
		super();
	}
	/**
	 * Creates a <code>MpegFile</code> instance.
	 * 
	 * @param f
	 *            a <code>File</code> value
	 */
	public MpegFile(File f) {
		super(f);
	}
	
	
	public void setAudios( Collection<PIDRateInfo> bs){
		audios=bs;
	}
	public Collection<PIDRateInfo> getAudios(){
		return audios;
	}
	/**
	 * Takes the bit rate of the first stream in iteration order, or 0 when the collection is
	 * empty.
	 */
	public int getFirstAudioRate()
	{
		int bitrate=0;
		Iterator<PIDRateInfo> it = audios.iterator();
		if (it.hasNext())
		{
			PIDRateInfo audio = it.next();
			bitrate = audio.bitRateKHz;
		}
		return bitrate;
	}
	
	/**
	 * The first stream adds nothing; each later one adds 450000 at 193 or below and 600000 above.
	 * For streams at 192, 384 and 448 the total is 0 + 600000 + 600000 = 1200000.
	 */
	public long getAdditionalAudioOverhead()
	{
		long additionalOverhead = 0;
		boolean count = false;
		for (PIDRateInfo audio : audios) {
			if(count){ // every audio after the first adds overhead
				if(audio.bitRateKHz<=193){
					additionalOverhead += (3*150000); // .45 mb
				} 
				else{
					additionalOverhead += (4*150000); // .60 mb
				}
			}
			count = true;
		}
		return additionalOverhead;
	}
	
	public void setCC(boolean present)
	{
		hasCC=present;
	}
	
	public void setFrameRate(double ft) {
		frameRate = ft;
	}
	public double getFrameRate() {
		return frameRate;
	}
	public void setTransportRate(double tr) {
		transportRate=tr;
	}
	
	public double getTransportRate() {
		return transportRate;
	}

	public double getVideoRate(){
		return videoRate;
	}
	
	public double setVideoRate(double vr){
		videoRate=vr; return vr;
	}
	public void setDropFrame(boolean df) {
		dropFrame=df;
		
	}
	public boolean isDropFrame() {
		return dropFrame;
	}
	public void setDimensions(Dimension d){
		dimensions =d;
	}
	/**
	 * Returns false until dimensions are set; a height of 1080 gives true and 576 gives false.
	 */
	public boolean isHD(){
	    if(dimensions == null)
	      return false;
		if(dimensions.getHeight()>SDTHRESHHOLD)
			return true;
		else return false;
	}
	
	public Dimension getDimensions(){
		return dimensions;
	}
	
	/**
	 * Appends "d" for drop frame, so 29.97 with drop frame yields "29.97d".
	 */
	public String getFrameRateForGenerate() {
		String frString=Double.toString(getFrameRate());
		if (isDropFrame())
			frString=frString+"d";
		return frString;
	}
	
	@Override
	public String getDisplayProperties() throws MPEGCombinerException{
		String displayProperties= Util.getInstance().getMessage("MpegFile.0");
		displayProperties = displayProperties+ Util.getInstance().getMessage("MpegFile.1")+this.getFile().toString() +"\r\n";
		displayProperties = displayProperties+ Util.getInstance().getMessage("MpegFile.3")+this.getFile().length() +"\r\n";
		displayProperties = displayProperties+ Util.getInstance().getMessage("MpegFile.12") +getTransportRate() + Util.getInstance().getMessage("MpegFile.13");
		displayProperties = displayProperties+ Util.getInstance().getMessage("MpegFile.5")+ this.getRunTime() +"\r\n";
		for(PIDRateInfo audio : audios){
			displayProperties=displayProperties + Util.getInstance().getMessage("MpegFile.17")+audio.pid + Util.getInstance().getMessage("MpegFile.18") + MPEGUtils.prettyAudio(audio.cls.getName()) + Util.getInstance().getMessage("MpegFile.19") + audio.bitRateKHz + "\n";
		}
		// The encoding is not cached: each call reopens and parses the file, and a failure there
		// propagates as MPEGCombinerException.
		displayProperties=displayProperties+ Util.getInstance().getMessage("MpegFile.21") +MPEGUtils.getEncoding(this.getFile())+"\r\n";
		// The video rate is held in bits per second and shown in millions with two decimals, so
		// 3750000 prints as 3.75.
		displayProperties=displayProperties + Util.getInstance().getMessage("MpegFile.22") +String.format("%.2f",getVideoRate()/1000000.0) + Util.getInstance().getMessage("MpegFile.23"); 
		displayProperties=displayProperties + Util.getInstance().getMessage("MpegFile.9")+ getFrameRate() + Util.getInstance().getMessage("MpegFile.10");
		displayProperties=displayProperties + Util.getInstance().getMessage("MpegFile.11")+ isDropFrame() +"\r\n";
		displayProperties=displayProperties + Util.getInstance().getMessage("MpegFile.24") + Util.getInstance().getMessage(hasCC?"MpegFile.25":"MpegFile.26")+"\r\n";
		if(getDimensions()!=null)
			displayProperties= displayProperties+ Util.getInstance().getMessage("MpegFile.14")+ this.getDimensions().width + Util.getInstance().getMessage("MpegFile.20") +this.getDimensions().height +"\r\n";
		return displayProperties;
	}
}
