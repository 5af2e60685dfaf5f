package com.belvatro.sdgpushnotificationservice;

parcelable GPushContextInfo;
