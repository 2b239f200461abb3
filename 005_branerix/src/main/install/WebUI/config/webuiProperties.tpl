<?xml version="1.0" encoding="UTF-8"?>
<webuiProperties>
    <general>
        <adminpassword></adminpassword>
        <webtopconfig></webtopconfig>
    </general>
</webuiProperties>
