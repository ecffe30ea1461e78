# Default profile of the combine-two-streams job (message UID 011504, Template.Profile.Default.Name).
# A request's values of the same names replace these. Rates are in bits per second.
# The directories are joined before the file names; empty ones leave absolute paths as they are.
inputFile1=
inputFile2=
imageDuration1=
imageDuration2=
outputFile=
timeout=86400
# No overlay unless a request names an overlayImageFile.
overlayImageFile=
overlayImageLocation=C
overlayImageBlending=1.0
overlayImageColorRed=0
overlayImageColorGreen=0
overlayImageColorBlue=0
# 1: the output takes the highest rates of the input files; 0: the rates below.
autoDetectRate=1
transportRate2=6000000
videoBitrate2=4000000
transportRate4=4000000
videoBitrate4=3000000
cpbSize=1.0
aspectRatio=auto
videoResolution=auto
outputFormat=transport
psiInterval=auto
pcrInterval=auto
targetDirectory=
movieDirectory=
imageDirectory=
overlayDirectory=
