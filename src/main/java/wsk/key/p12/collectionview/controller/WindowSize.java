/*
 * Holds a selection of WindowLocation slots as one boolean per enum ordinal, plus a center
 * location that the slice methods measure from. Callers seed it from the constants' enabled flags
 * or from another instance. They can then cut it down to only the right or only the left side and
 * narrow it to a vertical or horizontal slice. The unconsume methods map surviving slots to
 * element indices, clear those outside the caller's bounds, and write the covered index span into
 * a two-element array. The slice methods need a center set beforehand, since switching on a null
 * center throws NullPointerException.
 */
package wsk.key.p12.collectionview.controller;

public class WindowSize
{
    /**
     * Indexed by WindowLocation.ordinal(), so its length is fixed at the enum's constant count.
     */
    private final boolean[] _locations;
    /**
     * Assigned only by setCenterLocation and the two side-copy methods; copying, disabling or
     * slicing slots leaves it as it is.
     */
    private WindowLocation _centerLocation;

    public WindowSize()
    {
        _locations = new boolean[WindowLocation.values().length];
        // A new instance therefore selects no slot and has a null center.
        setLocationsToDisabled();
    }

    public void setCenterLocation(WindowLocation location)
    {
        _centerLocation = location;
    }

    public WindowLocation getCenterLocation()
    {
        return _centerLocation;
    }

    public void setLocationsToDisabled()
    {
        for(WindowLocation location : WindowLocation.values())
        {
            _locations[location.ordinal()] = false;
        }
    }

    public void setLocationsToInitialValues()
    {
        for(WindowLocation location : WindowLocation.values())
        {
            // Reads each constant's shared enabled flag, so the result follows any setEnabled call
            // made on WindowLocation before this point.
            _locations[location.ordinal()] = location.isEnabled();
        }
    }

    public boolean containsEnabledWindowLocation()
    {
        boolean containsEnabledWindowLocation = false;

        for(boolean location : _locations)
        {
            if(location)
            {
                containsEnabledWindowLocation = true;
                break;
            }
        }

        return containsEnabledWindowLocation;
    }

    public boolean containsEnabledRightSideWindowLocation()
    {
        return _locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()];
    }

    public boolean containsEnabledLeftSideWindowLocation()
    {
        return _locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()];
    }

    public void copyEnabledWindowLocations(WindowSize windowSize)
    {
        for(WindowLocation location : WindowLocation.values())
        {
            // Copies the slot flags only; this instance keeps its own center rather than taking
            // the source's.
            _locations[location.ordinal()] = windowSize.get(location);
        }
    }

    public void copyEnabledRightWindowLocations(WindowSize windowSize)
    {
        // The center is recomputed from scratch as constants are visited in declaration order, so
        // NEAR_RIGHT wins over FAR_RIGHT when both are set. If only FAR_RIGHT is set it becomes
        // the center; if neither is set the center stays null and every slot ends false.
        _centerLocation = null;
        for(WindowLocation location : WindowLocation.values())
        {
            switch(location)
            {
                case NEAR_RIGHT:
                case FAR_RIGHT:
                {
                    boolean enabled = windowSize.get(location);
                    if(enabled && _centerLocation == null)
                    {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = enabled;
                    break;
                }
                default:
                {
                    _locations[location.ordinal()] = false;
                    break;
                }
            }
        }
    }

    public void copyEnabledLeftWindowLocations(WindowSize windowSize)
    {
        // Mirrors the right-side copy: NEAR_LEFT is preferred over FAR_LEFT as center, and every
        // non-left slot is cleared.
        _centerLocation = null;
        for(WindowLocation location : WindowLocation.values())
        {
            switch(location)
            {
                case NEAR_LEFT:
                case FAR_LEFT:
                {
                    boolean enabled = windowSize.get(location);
                    if(enabled && _centerLocation == null)
                    {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = enabled;
                    break;
                }
                default:
                {
                    _locations[location.ordinal()] = false;
                    break;
                }
            }
        }
    }

    public void consumeVerticalSlice()
    {
        // Centers NEAR_DOWN, NEAR_UP, FAR_DOWN and FAR_UP fall to the default branch and throw.
        switch(_centerLocation)
        {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
            {
                // disable all except the current element
                int elementIndex = _centerLocation.ordinal();
                // The center's own flag is kept at whatever value it already has; only the other
                // slots are cleared.
                for(int i=0; i<_locations.length; i++)
                {
                    if(i != elementIndex)
                    {
                        _locations[i] = false;
                    }
                }
                break;
            }
            case IN_VIEW:
            {
                // disable all except those in this vertical slice
                for(int i=0; i<_locations.length; i++)
                {
                    // Unlike the side case, this ignores the current flags: the whole center
                    // column is enabled even where a slot had been disabled before.
                    WindowLocation location = WindowLocation.values()[i];

                    switch(location)
                    {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP:
                            _locations[i] = true; // unconditionally enable locations in this vertical slice
                            break;
                        default:
                            _locations[i] = false;
                            break;
                    }
                }
                break;
            }
            default:
            {
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
            }
        }
    }

    /**
     * For an IN_VIEW center, sliceIndex is the index of the center slot in the vertical sequence,
     * and sliceMinIndex to sliceMaxIndex bound the valid indices. consumedRange needs at least two
     * entries and receives the first and last index kept.
     */
    public void unconsumeAroundVerticalSlice(int[] consumedRange, int sliceIndex, int sliceMinIndex, int sliceMaxIndex)
    {
        switch(_centerLocation)
        {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
            {
                // disable all except the current element
                int elementIndex = _centerLocation.ordinal();
                for(int i=0; i<_locations.length; i++)
                {
                    if(i == elementIndex)
                    {
                        if(_locations[i]) // this is the window location to be unconsumed
                        {
                            consumedRange[0] = sliceIndex;
                            consumedRange[1] = sliceIndex;
                        }
                        else // there is not an unconsumable location
                        {
                            // -1 at both ends tells the caller the range is empty.
                            consumedRange[0] = -1;
                            consumedRange[1] = -1;
                        }
                    }
                    else
                    {
                        _locations[i] = false;
                    }
                }
                break;
            }
            case IN_VIEW:
            {
                // keep only the enabled vertical slice locations, then
                // disable those that are invalid
                consumedRange[0] = sliceIndex;
                consumedRange[1] = sliceIndex;
                for(int i=0; i<_locations.length; i++)
                {
                    if(_locations[i])
                    {
                        WindowLocation location = WindowLocation.values()[i];

                        switch(location)
                        {
                            case IN_VIEW:
                            case NEAR_DOWN:
                            case NEAR_UP:
                            case FAR_DOWN:
                            case FAR_UP:
                                // Example with all vertical slots enabled, sliceIndex 5 and bounds
                                // 4 to 6: NEAR_UP at 4 and NEAR_DOWN at 6 are kept, FAR_UP at 3
                                // and FAR_DOWN at 7 are cleared, leaving consumedRange as {4, 6}.
                                int locationIndex = sliceIndex + location.getDistanceFromInView();
                                _locations[i] = _locations[i] && (locationIndex >= sliceMinIndex) && (locationIndex <= sliceMaxIndex); // only unconsume if there is an element to unconsume
                                if(_locations[i])
                                {
                                    if(locationIndex < consumedRange[0])
                                    {
                                        consumedRange[0] = locationIndex;
                                    }
                                    else if(locationIndex > consumedRange[1])
                                    {
                                        consumedRange[1] = locationIndex;
                                    }
                                }
                                break;
                            default:
                                _locations[i] = false;
                                break;
                        }

                    }
                }
                break;
            }
            default:
            {
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
            }
        }
    }

    /**
     * Accepts IN_VIEW or any of the four side slots as center. Here sliceIndex is the index of the
     * center slot itself in the horizontal sequence, and the vertical slots are always cleared.
     */
    public void unconsumeAroundHorizontalSlice(int[] consumedRange, int sliceIndex, int sliceMinIndex, int sliceMaxIndex)
    {
        switch(_centerLocation)
        {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
            case IN_VIEW:
            {
                // keep only the enabled horizontal slice locations, then
                // disable those that are invalid
                consumedRange[0] = sliceIndex;
                consumedRange[1] = sliceIndex;
                for(int i=0; i<_locations.length; i++)
                {
                    if(_locations[i])
                    {

                        WindowLocation location = WindowLocation.values()[i];
                        switch(location)
                        {
                            case NEAR_RIGHT:
                            case FAR_RIGHT:
                            case NEAR_LEFT:
                            case FAR_LEFT:
                            case IN_VIEW:
                                // Subtracting the center's distance measures each slot from the
                                // center instead of from IN_VIEW. Example: center NEAR_RIGHT
                                // (distance 1), sliceIndex 10, bounds 9 to 11. IN_VIEW maps to 9,
                                // FAR_RIGHT to 11, NEAR_LEFT to 8 and FAR_LEFT to 7, so the left
                                // slots are cleared and consumedRange becomes {9, 11}.
                                int locationIndex = sliceIndex + location.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
                                _locations[i] = _locations[i] && (locationIndex >= sliceMinIndex) && (locationIndex <= sliceMaxIndex); // only unconsume if there is an element to unconsume
                                if(_locations[i])
                                {
                                    if(locationIndex < consumedRange[0])
                                    {
                                        consumedRange[0] = locationIndex;
                                    }
                                    else if(locationIndex > consumedRange[1])
                                    {
                                        consumedRange[1] = locationIndex;
                                    }
                                }
                                break;
                            default:
                                _locations[i] = false;
                                break;
                        }
                    }
                }
                break;
            }
            default:
            {
                throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
            }
        }
    }

    /**
     * Clears each slot that is set in the other instance and leaves the rest and the center
     * unchanged, so afterwards no slot is set in both.
     */
    public void disableFrom(WindowSize windowSize)
    {
        for(WindowLocation location : WindowLocation.values())
        {
            if(windowSize.get(location))
            {
                _locations[location.ordinal()] = false;
            }
        }
    }

    public boolean get(WindowLocation location)
    {
        return _locations[location.ordinal()];
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        for(int i=0; i<_locations.length; i++)
        {
            // Each entry, the last included, is followed by ", ", so the center part comes after a
            // trailing separator.
            builder.append(WindowLocation.values()[i]).append(":").append(_locations[i]).append(", ");
        }
        builder.append("center:").append(_centerLocation);
        return builder.toString();
    }
}
