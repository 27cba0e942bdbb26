/*
 * Describes a grid layout: cells per line, cell aspect ratio, margins and gutter as text, fixed
 * islands, a background, and the card templates it uses.
 */
package wsk.key.p12.model.vo;

import java.util.ArrayList;
import java.util.List;

public class LayoutDescriptor extends EntityDescriptor {
	public String lateralMargin;
	public String topMargin;
	public String layoutType;
	public int cellsPerLine;
	public float cellAspectRatio;
	public String gutter;
	public ArrayList<IslandDescriptor> islands;
	public int backgroundColor;
	public Boolean useBackgroundImage;
	public List<CardTemplateDescriptor> cardTemplates;
}
